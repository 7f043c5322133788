/*
 * Sends a comment when there is text or a picked image, running loader 2 with the post id and
 * message through the parent activity's loader manager.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;

class TestCommentSubmitListener implements View.OnClickListener {
    final TestCommentActivity activity;

    TestCommentSubmitListener(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String text = activity.commentText.getText().toString();
        // An image alone is enough; in that case "msg" is sent as an empty string.
        if ((activity.commentText != null && text.length() > 0)
                || activity.tempImagePath != null) {

            Bundle bundle = new Bundle();
            bundle.putString("pid", activity.postId);
            bundle.putString("msg", text);

            // The first send uses initLoader. Later sends use restartLoader, because initLoader
            // would return the existing loader with its old result instead of using the new
            // bundle.
            if (activity.firstSend) {
                activity.activity.getSupportLoaderManager()
                        .initLoader(2, bundle,
                                (LoaderManager.LoaderCallbacks) activity.activity);

                activity.firstSend = false;

            } else {
                activity.activity.getSupportLoaderManager().restartLoader(
                        2, bundle, (LoaderManager.LoaderCallbacks) activity.activity);
            }
        }
    }
}
