/*
 * The help-desk flavour of MessagePoster. It receives the same card, text and image as comments
 * but sends them through postMessage.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;

/**
 * Sends the account's message to the card's help desk; the result task is "postsmsg".
 */
public class HelpDeskPoster extends MessagePoster {

    public HelpDeskPoster(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Bundle post(ApiClient api, String cardId, String msg, String image) {
        return api.postMessage(cardId, msg, image);
    }

    @Override
    protected String getTaskName() {
        return "postsmsg";
    }
}
