/*
 * Read-only facts about the hosted card, plus removeItem, which takes a task name and an id.
 */
package callbacks;

import android.os.Bundle;

/**
 * What a card screen tells the fragments it hosts about its card.
 */
public interface CardInformationInterface {
    String getCardTitle();
    String getIconUrl();
    String getUid();
    int getOnlineStatus();
    /**
     * A one-time result handed to the screen when it was opened (remark, tid, point), or null.
     */
    Bundle getPendingResult();
    void removeItem(String task, String id);
}
