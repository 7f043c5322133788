/*
 * A loader that first pushes local comment deletions for one post to the server, then refreshes
 * that post's comments and queries them back from the provider. The cursor is held in the
 * inherited result field and closed here on reset.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;


import com.synera.cards.client.providers.CardProvider;

import app.loader.KeptResultLoader;
import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Sends the post's comments deleted here to the server, then stores the post's comments older
 * than "to" (0: the newest). The result is the post's comments, or null when the server can't be
 * reached.
 */
public class CommentLoader extends KeptResultLoader<Cursor> {
    private final String postId;
    private final long to;

    public CommentLoader(Context context, String postId, long to) {
        super(context);
        this.postId = postId;
        this.to = to;
    }

    @Override
    public Cursor loadInBackground() {
        ApiClient api = new ApiClient(getContext(), ApiConfig.apiUrl);
        // Rows marked mdelete = 1 are this post's comments that were deleted on this device but
        // not yet on the server.
        Cursor deleted = getContext().getContentResolver().query(CardProvider.POST_COMMENT_URI, new String[]{"_id"},
                "feed_id = ? and mdelete = 1", new String[]{postId}, null);
        while (deleted != null && deleted.moveToNext()) {
            // A row is removed locally only when the server accepts the deletion; a failed one
            // stays marked and is tried again on the next load.
            if (api.deleteComment(deleted.getString(0))) {
                getContext().getContentResolver().delete(CardProvider.POST_COMMENT_URI, "_id = ?",
                        new String[]{deleted.getString(0)});
            }
        }
        if (deleted != null) {
            deleted.close();
        }
        // When the refresh fails, the pending deletions have still been sent, but no cursor is
        // returned.
        if (!api.loadComments(postId, to)) {
            return null;
        }
        return getContext().getContentResolver().query(CardProvider.POST_COMMENT_URI,
                new String[]{"_id", "created", "comment", "name", "image", "uid"},
                "feed_id = ? and mdelete = 0", new String[]{postId}, "created desc");
    }

    @Override
    protected void onReset() {
        // Closes the kept cursor when the loader is reset, and clears the field so the same cursor
        // is not closed twice.
        if (result != null) {
            result.close();
            result = null;
        }
    }
}
