/*
 * Dialog button handler that resets the photo adapter first and then calls
 * PhotoCardEdit.onPhotosReset, so that step sees the adapter already reset.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardEditResetListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit activity;

    PhotoCardEditResetListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.photoAdapter.reset();
        PhotoCardEdit.onPhotosReset(activity);
    }
}
