/*
 * A process-wide singleton that reads the account token once, when it is first created. Later
 * calls return the same instance, so a changed token is seen only after refresh or clear.
 */
package session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.synera.cards.shwepalin.R;

/**
 * Holds the signed-in account's token and uid, read from the account manager.
 */
public class SessionManager {
    private static SessionManager instance;
    private final Context context;
    private String token;

    private SessionManager(Context context) {
        // The application context is kept because the singleton outlives any screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
            instance.refresh();
        }
        return instance;
    }

    public static synchronized void clear() {
        // After clear, the next getInstance builds a new instance and reads the token again.
        instance = null;
    }

    public void refresh() {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));
        // The token is null when no account exists; only the first account of the type is read.
        token = accounts.length > 0 ? am.getUserData(accounts[0], "token") : null;
    }

    public String getToken() {
        return token;
    }
}
