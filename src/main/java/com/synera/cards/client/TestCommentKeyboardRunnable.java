/*
 * Runnable that opens the soft keyboard for the comment window and then moves focus into the
 * comment field.
 */
package com.synera.cards.client;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class TestCommentKeyboardRunnable implements Runnable {
    final TestCommentActivity activity;

    TestCommentKeyboardRunnable(TestCommentActivity activity) {
        this.activity = activity;
    }

    /**
     * toggleSoftInputFromWindow flips the keyboard, so if it is already showing, this call hides
     * it; SHOW_IMPLICIT marks the request as implicit.
     */
    @Override
    public void run() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInputFromWindow(
                        activity.commentText.getApplicationWindowToken(),
                        InputMethodManager.SHOW_IMPLICIT,
                        0);
        activity.commentText.requestFocus();
    }
}
