/*
 * Click handler that asks the system for the stored permissions on the given activity with request
 * code 2. The result arrives in that activity's onRequestPermissionsResult.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

class QrScannerPermissionListener implements View.OnClickListener {
    final Activity activity;
    final String[] permissions;

    /**
     * The scannerActivity argument is not stored.
     */
    QrScannerPermissionListener(QrScannerActivity scannerActivity, Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.requestPermissions(activity, permissions,
                2);
    }
}
