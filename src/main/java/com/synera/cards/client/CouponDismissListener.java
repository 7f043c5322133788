/*
 * Dialog button handler that only dismisses the dialog; the activity passed to the constructor is
 * not kept.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class CouponDismissListener implements DialogInterface.OnClickListener {
    CouponDismissListener(CouponActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
