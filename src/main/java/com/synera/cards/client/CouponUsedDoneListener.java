/*
 * Click handler for the done button of the coupon screen's used dialog. It works directly on that
 * screen's isUsed, couponStatusImage, feedImage and usedDialog, so those must be set before the
 * dialog can be clicked.
 */
package com.synera.cards.client;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.synera.cards.shwepalin.R;

import app.support.AppUtils;

/**
 * Closes the "used" dialog. It first updates the coupon images if the coupon is used.
 */
class CouponUsedDoneListener implements View.OnClickListener {
    final CouponActivity activity;
    /**
     * When true, a click also asks the screen to request its coupon data again.
     */
    final boolean reload;

    CouponUsedDoneListener(CouponActivity activity, boolean reload) {
        this.activity = activity;
        this.reload = reload;
    }

    @Override
    public void onClick(View view) {
        if (activity.isUsed) {
            // A used coupon gets the used icon, and its image gets the used filter.
            activity.couponStatusImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_coupon_used));
            ImageView feedImage = activity.feedImage;
            // The drawable currently shown in the feed image is taken, so the gray filter applies
            // to whatever picture is loaded.
            Drawable drawable = activity.feedImage.getDrawable();
            // Modifies the drawable in place before it is set again
            AppUtils.makeGrayscale(drawable);
            feedImage.setImageDrawable(drawable);
        }
        // Reloads the coupon only when this listener was built with reload set.
        if (reload) {
            activity.requestCouponData(true);
        }
        // The dialog is dismissed last, after the images are updated.
        activity.usedDialog.dismiss();
    }
}
