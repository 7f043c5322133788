/*
 * Sends one removal to the server in the background and reports back on the main thread. The two
 * strings passed to execute are kept in fields so that onPostExecute can hand them back to the
 * listener.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Removes a feed item for the account: execute(task, feedId), where task is the name of the list
 * it was removed from ("TASK_FEED", "TASK_COMMENT").
 */
public class FeedActionTask extends AsyncTask<String, Void, Bundle> {

    public interface Listener {
        /**
         * The server removed the item.
         */
        void onTaskResult(String task, String feedId);

        /**
         * The account is signed out (code 401); the screen has nothing left to show.
         */
        void onFinished(String task);
    }

    private final Context context;
    private final Listener listener;
    private String task;
    private String feedId;

    public FeedActionTask(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        // These fields are written on the background thread and read in onPostExecute, which
        // AsyncTask runs only after doInBackground returns.
        task = params[0];
        feedId = params[1];
        return new ApiClient(context, ApiConfig.apiUrl).removeFeed(feedId);
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // A successful removal is checked first; the 401 code is looked at only when status is
        // false.
        if (result.getBoolean("status")) {
            listener.onTaskResult(task, feedId);
        } else if (result.getInt("code") == 401) {
            listener.onFinished(task);
        }
    }
}
