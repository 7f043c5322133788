/*
 * Loads the card's help-desk thread in the background, starting from a given point, and returns
 * the API's bundle marked "msg".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Stores the card's help-desk messages newer than "to"; 0 reloads them all. The result is a "msg"
 * bundle whose timestamp is the newest message's.
 */
public class MessageFetchTask extends CardEvents<Bundle> {

    public MessageFetchTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle args = params[0];
        // Without a "to" key the value reads as 0, which reloads the whole thread.
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).loadMessages(args.getString("card_id"), args.getLong("to"));
        result.putString("task", "msg");
        return result;
    }
}
