/*
 * Click handler that hides the soft keyboard, using the send button's window token, and opens the
 * image picker with request code 3473. The picker's result returns to the comment activity's
 * onActivityResult.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.synera.imagepickercropper.PickActivity;

class TestCommentPickImageListener implements View.OnClickListener {
    final TestCommentActivity activity;

    TestCommentPickImageListener(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = ((InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(activity.sendButton.getWindowToken(), 0);
        Intent intent = new Intent(activity, PickActivity.class);
        activity.startActivityForResult(intent, 3473);
    }
}
