/*
 * Click listener that passes a tap straight to the CommentFragment it was built with, which then
 * picks an image.
 */
package app.feed;

import android.view.View;

class PickImageClickListener implements View.OnClickListener {
    final CommentFragment owner;

    PickImageClickListener(CommentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // This listener is bound to the add-image button and only forwards to pickImage.
        owner.pickImage();
    }
}
