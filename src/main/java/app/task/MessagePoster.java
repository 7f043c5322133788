/*
 * A template for posting. doInBackground reads the request bundle and passes it, with a fresh
 * ApiClient, to the subclass's post. It then stamps the subclass's task name on whatever post
 * returned. CommentPoster and HelpDeskPoster fill in the two abstract methods.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Posts a message of the card's message box: "card_id", "msg" and "image" (a file path or uri,
 * or null). The result bundle's task is the poster's.
 */
public abstract class MessagePoster extends CardEvents<Bundle> {

    public MessagePoster(Context context, CardEventListener listener) {
        super(context, listener);
    }

    /**
     * Must return a non-null bundle, because the task name is written into it right after.
     */
    protected abstract Bundle post(ApiClient api, String cardId, String msg, String image);

    protected abstract String getTaskName();

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle args = params[0];
        Bundle result = post(new ApiClient(context, ApiConfig.apiUrl), args.getString("card_id"),
                args.getString("msg"), args.getString("image"));
        result.putString("task", getTaskName());
        return result;
    }
}
