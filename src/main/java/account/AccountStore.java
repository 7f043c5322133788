/*
 * Looks up the accounts of the app's account type through AccountManager and returns the first
 * one's "uid" user data and its name; callers read index 0 as the uid and index 1 as the name.
 */
package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.synera.cards.shwepalin.R;

/**
 * The signed-in account as {uid, name}, or two nulls when nobody is signed in.
 */
public class AccountStore {

    public static String[] getAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (accounts.length == 0) {
            return new String[]{null, null};
        }
        // When several accounts of the type exist, only the first in the returned array is used.
        return new String[]{am.getUserData(accounts[0], "uid"), accounts[0].name};
    }
}
