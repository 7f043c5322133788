/*
 * Click handler that shows the coupon activity's progress indicator, then asks it to request
 * coupon data again with the flag false.
 */
package com.synera.cards.client;

import android.view.View;

class CouponRefreshListener implements View.OnClickListener {
    final CouponActivity activity;

    CouponRefreshListener(CouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showProgress();
        activity.requestCouponData(false);
    }
}
