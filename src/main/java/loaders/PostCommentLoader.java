/*
 * A loader that sends one comment to the server and, only if it is accepted, reads the post's
 * comments back newest first, skipping rows marked for deletion.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;


import com.synera.cards.client.providers.CardProvider;

import app.loader.KeptResultLoader;
import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Adds the account's comment, with the image at imagePath when it is not null, to the post. The
 * result is the post's comments, or null when the comment was not taken.
 */
public class PostCommentLoader extends KeptResultLoader<Cursor> {
    private final String postId;
    private final String msg;
    private final String imagePath;

    public PostCommentLoader(Context context, String postId, String msg, String imagePath) {
        super(context);
        this.postId = postId;
        this.msg = msg;
        this.imagePath = imagePath;
    }

    @Override
    public Cursor loadInBackground() {
        if (!new ApiClient(getContext(), ApiConfig.apiUrl).postComment(postId, msg, imagePath)) {
            return null;
        }
        // This uses the same projection, filter and order as CommentLoader, so both loaders can
        // feed one list with the same columns.
        return getContext().getContentResolver().query(CardProvider.POST_COMMENT_URI,
                new String[]{"_id", "created", "comment", "name", "image", "uid"},
                "feed_id = ? and mdelete = 0", new String[]{postId}, "created desc");
    }

    @Override
    protected void onReset() {
        // Closes the kept cursor when the loader is reset, and clears the field so it is not
        // closed twice.
        if (result != null) {
            result.close();
            result = null;
        }
    }
}
