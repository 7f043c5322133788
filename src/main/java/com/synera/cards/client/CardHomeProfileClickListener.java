/*
 * Opens the profile screen for the current user, passing the first element of
 * QrCodeGenerator.getUserInfo as the "uid" extra.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import qr.QrCodeGenerator;

class CardHomeProfileClickListener implements View.OnClickListener {
    final CardHomeActivity activity;

    CardHomeProfileClickListener(CardHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.context,ProfileActivity.class);
        intent.putExtra("uid", QrCodeGenerator.getUserInfo(activity.context)[0]);

        // Only an Activity context can receive a result, so request code 100 is used there; any
        // other context starts the screen without one.
        if (activity.context instanceof Activity) {
            ((Activity)activity.context).startActivityForResult(intent, 100);
        } else {
            activity.context.startActivity(intent);
        }
    }
}
