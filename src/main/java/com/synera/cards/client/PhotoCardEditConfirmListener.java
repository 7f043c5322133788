/*
 * Dialog button handler that applies the pending photo card edits through the static
 * PhotoCardEdit.confirmChanges, passing the activity.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardEditConfirmListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit activity;

    PhotoCardEditConfirmListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PhotoCardEdit.confirmChanges(activity);
    }
}
