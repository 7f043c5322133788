/*
 * Turns the send button on only while the comment field has text or an image has been picked,
 * checking again after every edit.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

class TestCommentTextWatcher implements TextWatcher {
    final TestCommentActivity activity;

    TestCommentTextWatcher(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = this.activity.commentText.getText().toString();
        // For example, deleting the last character turns the button off unless tempImagePath is
        // set.
        this.activity.sendButton.setEnabled((this.activity.commentText.getText() != null && text.length() > 0) || this.activity.tempImagePath != null);
    }
}
