/*
 * On a send tap, gives the CommentFragment a new CommentPoster built from its context and
 * listener, installs it, and then submits the message.
 */
package app.feed;

import android.view.View;

import app.task.CommentPoster;

/**
 * A fresh CommentPoster is created for every send, since a task runs only once.
 */
class SendCommentClickListener implements View.OnClickListener {
    final CommentFragment owner;

    SendCommentClickListener(CommentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.commentPoster = new CommentPoster(owner.context, owner.listener);
        owner.setPoster(owner.commentPoster);
        owner.submitMessage();
    }
}
