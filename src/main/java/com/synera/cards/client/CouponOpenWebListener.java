/*
 * Holds its coupon screen so that a dialog button can reach that screen's web action. The dialog
 * is closed only after that call returns.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

/**
 * Opens the web page, then closes the dialog.
 */
class CouponOpenWebListener implements DialogInterface.OnClickListener {
    final CouponActivity activity;

    CouponOpenWebListener(CouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openWebActivity();
        dialog.dismiss();
    }
}
