/*
 * Dialog button handler whose click does nothing; the activity argument is not kept.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardEmptyDialogListener implements DialogInterface.OnClickListener {
    RewardEmptyDialogListener(RewardActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
