/*
 * Close button handler that finishes the card image activity and replaces its exit transition with
 * the left_to_right_re and left_to_right animations.
 */
package com.synera.cards.client;

import android.view.View;

import com.synera.cards.shwepalin.R;

class OnlineCardImageCloseListener implements View.OnClickListener {
    final OnlineCardImageActivity activity;

    OnlineCardImageCloseListener(OnlineCardImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
        // overridePendingTransition has to come right after finish() to apply to this exit.
        activity.overridePendingTransition(R.anim.left_to_right_re,R.anim.left_to_right);
    }
}
