/*
 * When a dialog button is pressed, shows a progress dialog on the host's context, logs out of
 * Facebook login and starts removal of every account of the app's account type. The progress
 * dialog is closed from the removal callbacks.
 */
package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.shwepalin.R;

class LogoutClickListener implements DialogInterface.OnClickListener {
        final LogoutDialog host;
        LogoutClickListener(LogoutDialog host) {
            this.host = host;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProgressDialog progress = null;
            // If showing the progress dialog throws, progress stays null and the removal callbacks
            // skip dismissing it, while logout still goes ahead.
            try{
                progress = ProgressDialog.show(host.context, "", host.context.getString(R.string.logout_progress));
            }catch (Exception e){

            }



            LoginManager.getInstance().logOut();

            AccountManager accountManager = AccountManager.get(host.context);
            Account[] accounts = accountManager.getAccountsByType(host.context.getResources().getString(R.string.account_type));
            // removeAccount is asynchronous, so the loop returns before removal finishes; the
            // progress closes once an account is gone, if its screen still shows it.
            final ProgressDialog shown = progress;
            for (int index = 0; index < accounts.length; index++) {
                accountManager.removeAccount(accounts[index], future -> {
                    if (shown != null && shown.getWindow().getDecorView().isAttachedToWindow()) shown.dismiss();
                }, null);
            }

        }
    }
