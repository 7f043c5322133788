/*
 * Retry handler that shows progress and starts loader 3 with the activity's loaderCallbacks.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardRetryListener implements DialogInterface.OnClickListener {
    final RewardActivity activity;

    RewardRetryListener(RewardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createProgress();
        // If a loader with id 3 already exists, initLoader reuses it rather than creating a new
        // one; any data it already holds is delivered again.
        activity.getSupportLoaderManager().initLoader(3,
                null, activity.loaderCallbacks);
    }
}
