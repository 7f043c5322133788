/*
 * Dialog button handler that ignores the click and keeps no reference to the given activity.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardNoOpListener implements DialogInterface.OnClickListener {
    RewardNoOpListener(RewardActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
