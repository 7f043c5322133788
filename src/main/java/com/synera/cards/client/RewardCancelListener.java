/*
 * Click handler that dismisses the reward activity's rewardDialog and does nothing else.
 */
package com.synera.cards.client;

import android.view.View;

class RewardCancelListener implements View.OnClickListener {
    final RewardActivity activity;

    RewardCancelListener(RewardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.rewardDialog.dismiss();
    }
}
