/*
 * Works like FeedLoadTask, but the caller picks apps. The answer carries apps back, so one result
 * bundle tells whether it holds posts or comments.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Stores the card's feed rows older than "to" (0: the newest): apps 0 its posts, apps 1 the
 * account's comments on it. The result is a "getfeeds" bundle with apps, to and length.
 */
public class FeedRefreshTask extends CardEvents<Bundle> {

    public FeedRefreshTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle args = params[0];
        int apps = args.getInt("apps");
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).loadFeeds(args.getString("card_id"), args.getLong("to"), apps);
        result.putString("task", "getfeeds");
        // apps is copied from the request, not read from the API's answer, so it always matches
        // what was asked for.
        result.putInt("apps", apps);
        return result;
    }
}
