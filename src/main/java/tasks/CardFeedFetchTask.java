/*
 * An AsyncTask that asks the server for one card, optionally after syncing all of the account's
 * cards. It then reads two local facts: whether the card is among the account's cards, and its
 * subscribed flag in the online-cards table. onPostExecute picks a listener callback from the
 * response code. The listener is set only when the context passed in implements StoreTaskListener;
 * the application context is kept for the provider queries.
 */
package tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Loads one online card from the server into the local store, after the account's cards when
 * refresh is set, and tells the context when it is a StoreTaskListener. The action is handed back
 * so the listener knows why it asked.
 */
public class CardFeedFetchTask extends AsyncTask<Integer, Void, ResultResponse> {

    public interface StoreTaskListener {
        /**
         * held: the account holds the card. authFlag: the server lets the account hold it.
         */
        void onCardFetched(String id, boolean held, boolean authFlag, String action, OnlineCard card);
        void onCardResult(String id, String action, ResultResponse result);
        /**
         * The server no longer has the card; its local rows are gone.
         */
        default void onCardDeleted(String id) {
        }
        void createProgress();
        void dismisProgress();
    }

    private final Context context;
    private final String id;
    private final boolean refresh;
    private final String action;
    private StoreTaskListener listener;
    private boolean held;
    /**
     * Only onlineStatus is filled in, from the subscribed column; it keeps its default when the
     * card has no online row.
     */
    private final OnlineCard card = new OnlineCard();

    public CardFeedFetchTask(Context context, String id, boolean refresh, String action) {
        this.context = context.getApplicationContext();
        this.id = id;
        this.refresh = refresh;
        this.action = action;
        // The check runs on the context as given, not on the application context, so an activity
        // that implements the interface receives the callbacks.
        if (context instanceof StoreTaskListener) {
            listener = (StoreTaskListener) context;
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.createProgress();
        }
    }

    @Override
    protected ResultResponse doInBackground(Integer... params) {
        ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        if (refresh) {
            api.syncCards();
        }
        ResultResponse response = api.loadOnlineCard(id);
        // A 404 removes the card from both local tables before the checks below run, so held comes
        // out false and onlineStatus is not read from a row.
        if (response.code == 404) {
            context.getContentResolver().delete(CardProvider.CARDS_URI, "card_id = ?", new String[]{id});
            context.getContentResolver().delete(CardProvider.CARDS_ONLINE_URI, "_id = ?", new String[]{id});
        }
        Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"card_id"},
                "card_id = ?", new String[]{id}, null);
        // held is true when at least one card row with this id remains after the sync and any
        // deletion.
        held = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        cursor = context.getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"subscribed"},
                "_id = ?", new String[]{id}, null);
        if (cursor != null && cursor.moveToFirst()) {
            card.onlineStatus = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return response;
    }

    @Override
    protected void onPostExecute(ResultResponse response) {
        // Without a listener, createProgress was never called, so there is nothing to dismiss or
        // report.
        if (listener == null) {
            return;
        }
        listener.dismisProgress();
        // Both 200 and 403 go to onCardFetched, and authFlag is true only for 200. Any other code,
        // such as 500, goes to onCardResult with the raw response; a 404 instead triggers the
        // deletion callback.
        if (response.code == 200 || response.code == 403) {
            listener.onCardFetched(id, held, response.code == 200, action, card);
        } else if (response.code == 404) {
            listener.onCardDeleted(id);
        } else {
            listener.onCardResult(id, action, response);
        }
    }
}
