/*
 * Fetches one page of feed posts in the background and returns the API's bundle marked
 * "loadfeeds".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Stores the posts older than "to" (0: the newest) of the card, or of every card the account
 * holds when card_id is empty. The result is a "loadfeeds" bundle with to and length.
 */
public class FeedLoadTask extends CardEvents<Bundle> {

    public FeedLoadTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle args = params[0];
        // The last argument is fixed at 0, the apps value that FeedRefreshTask's comment gives for
        // posts, so this task never loads comments. A missing "to" reads as 0.
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).loadFeeds(args.getString("card_id"), args.getLong("to"), 0);
        result.putString("task", "loadfeeds");
        return result;
    }
}
