/*
 * Confirm handler for logging out. It shows a progress dialog, ends the Facebook session, removes
 * every account of the app's account_type from AccountManager, and then cancels the progress
 * dialog.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.shwepalin.R;

class MycardsLogoutListener implements DialogInterface.OnClickListener {
    final MycardsActivity activity;

    MycardsLogoutListener(MycardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        ProgressDialog progress = ProgressDialog.show(activity.context, "",
                activity.getString(R.string.logout_progress));

        LoginManager.getInstance().logOut();

        // Clear out any account information
        AccountManager am = AccountManager.get(activity.context);
        Account[] accs = am.getAccountsByType(activity.getResources()
                .getString(R.string.account_type));

        for (int i = 0; i < accs.length; i++) {

            // removeAccount gets no callback or handler, so the loop does not wait for removals to
            // finish; the progress dialog is cancelled as soon as all of them have been requested.
            am.removeAccount(accs[i], null, null);
        }

        progress.cancel();
    }
}
