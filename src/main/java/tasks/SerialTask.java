/*
 * A CardEvents task that redeems the serial from the first bundle given to execute, on a
 * background thread.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Subscribes the account to the card of a membership ticket ("serial"), then brings the
 * account's cards up to date. The result is a "ticketcardsub" bundle.
 */
public class SerialTask extends CardEvents<Bundle> {

    public SerialTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        Bundle result = api.subscribeBySerial(params[0].getString("serial"));
        // The sync runs only when the subscription succeeds, and its own result is not checked, so
        // the bundle reports the subscription alone.
        if (result.getBoolean("status")) {
            api.syncCards();
        }
        result.putString("task", "ticketcardsub");
        return result;
    }
}
