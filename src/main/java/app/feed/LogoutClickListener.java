/*
 * Signs the user out when its dialog button is pressed. It shows a progress dialog and ends the
 * Facebook login session. It then asks AccountManager to remove every account of the app's account
 * type and dismisses the progress dialog.
 */
package app.feed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.shwepalin.R;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final ProfileFragment owner;

    LogoutClickListener(ProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            String msg = owner.getString(R.string.logout_progress);
        ProgressDialog pg;

            pg = ProgressDialog.show(owner.context, "",msg);

        LoginManager.getInstance().logOut();
        AccountManager accountManager = AccountManager.get(owner.context);
        String account_type = owner.getResources().getString(R.string.account_type);
        Account[] accounts = accountManager.getAccountsByType(account_type);
        for(int i=0;i<accounts.length;i++){
             accountManager.removeAccount(accounts[i],null,null);
        }

        pg.cancel();
    }
}
