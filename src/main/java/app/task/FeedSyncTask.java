/*
 * Makes one background call that sends the like flag for one feed item of a card, and returns the
 * API's bundle tagged "Like".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Tells the server the post's new like state ("like") and stores its answer. The result is a
 * "Like" bundle.
 */
public class FeedSyncTask extends CardEvents<Bundle> {

    public FeedSyncTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle args = params[0];
        // A missing "like" key reads as false and is sent as such. A missing card_id or feed_id
        // reads as null.
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).likeFeed(args.getString("card_id"),
                args.getString("feed_id"), args.getBoolean("like"));
        result.putString("task", "Like");
        return result;
    }
}
