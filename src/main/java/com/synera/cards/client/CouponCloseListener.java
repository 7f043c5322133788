/*
 * Dialog button handler that dismisses the dialog and then finishes the coupon activity, closing
 * the screen along with it.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class CouponCloseListener implements DialogInterface.OnClickListener {
    final CouponActivity activity;

    CouponCloseListener(CouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
