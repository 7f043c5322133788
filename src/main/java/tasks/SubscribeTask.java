/*
 * An AsyncTask that subscribes to a card with no code and no extra fields through the default
 * endpoint, and syncs the cards when that succeeds. It then either tells the listener or shows the
 * server's message.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * Subscribes the account to a free card and brings the account's cards up to date. The server
 * refuses a paid card; its message is shown.
 */
public class SubscribeTask extends AsyncTask<Integer, Void, Bundle> {

    public interface SubscribeListener {
        void loadSubscribeSuccess(String cardId, String result);
    }

    private final Context context;
    private final String cardId;
    private final SubscribeListener listener;

    public SubscribeTask(Context context, String cardId, SubscribeListener listener) {
        this.context = context;
        this.cardId = cardId;
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(Integer... ignored) {
        ApiClient api = new ApiClient(context, ApiConfig.DEFAULT);
        // A null code and null params set this apart from PaymentTask, which sends both along with
        // the card id.
        Bundle result = api.subscribeCard(cardId, null, null);
        if (result.getBoolean("status")) {
            // The sync runs on the background thread, so the local cards are current before
            // loadSubscribeSuccess runs.
            api.syncCards();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // On failure the listener gets no call; only the server's message is shown, using the
        // context given to the constructor.
        if (result.getBoolean("status")) {
            listener.loadSubscribeSuccess(cardId, result.getString("msg"));
        } else {
            AppUtils.showMessage(result.getString("msg"), context);
        }
    }
}
