/*
 * The comment flavour of MessagePoster. The shared doInBackground supplies the card, text and
 * image, and this subclass only picks the API call and the result's name.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;

/**
 * Adds the account's comment to the card; the result task is "addcomments".
 */
public class CommentPoster extends MessagePoster {

    public CommentPoster(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Bundle post(ApiClient api, String cardId, String msg, String image) {
        // Whatever bundle the comment call returns is the bundle MessagePoster then tags and
        // returns.
        return api.postCardComment(cardId, msg, image);
    }

    @Override
    protected String getTaskName() {
        return "addcomments";
    }
}
