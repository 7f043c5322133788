package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.shwepalin.R;

import java.util.Locale;
import java.util.UUID;

import session.SessionManager;

/**
 * App-wide state kept in the default preferences, and small helpers the screens share.
 */
public class AppUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Gives the device its uuid the first time it is needed.
     */
    public static void init(Context context) {
        if (getString(context, "uuid") == null) {
            prefs(context).edit().putString("uuid", UUID.randomUUID().toString()).apply();
        }
    }

    public static boolean hasSupportMultiSync(Context context) {
        return context.getResources().getBoolean(R.bool.multi_sync);
    }

    public static String getDefaultCardId(Context context) {
        return context.getString(R.string.default_card_id);
    }

    public static String getCustomAppId(Context context) {
        return context.getString(R.string.customapp_id);
    }

    public static String getLocale(Context context) {
        return Locale.getDefault().getLanguage();
    }

    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUserToken(Context context) {
        return ApiClient.getToken(context);
    }

    public static boolean hasConsent(Context context) {
        return prefs(context).getBoolean("consent", false);
    }

    public static void setConsentAccepted(Context context, Boolean accepted) {
        putBoolean(context, "consent", accepted);
    }

    public static void setNewAccount(Context context, boolean newAccount) {
        putBoolean(context, "newaccount", newAccount);
    }

    public static void setLoginFlag(Context context, boolean login) {
        putBoolean(context, "login", login);
    }

    public static void setNeedsResync(Context context, boolean resync) {
        putBoolean(context, "resync", resync);
    }

    public static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regid", regId).apply();
    }

    public static boolean needsTokenRenewal(Context context) {
        return prefs(context).getBoolean("token_renewal", false);
    }

    public static void setTokenRenewal(Context context, boolean renewal) {
        putBoolean(context, "token_renewal", renewal);
    }

    public static boolean isTokenRegistered(Context context) {
        return prefs(context).getBoolean("token_registered", false);
    }

    public static void setTokenRegistered(Context context, boolean registered) {
        putBoolean(context, "token_registered", registered);
    }

    /**
     * -1 without a connected network, otherwise the ConnectivityManager type of the active one.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static void clearSession() {
        SessionManager.clear();
    }

    public static void broadcastAction(Context context, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(context.getString(R.string.account_authority));
        context.sendBroadcast(intent);
    }

    /**
     * Removes every account of the app, ends the Facebook session and tells the open screens
     * through the given action.
     */
    public static void logout(Context context, String action) {
        LoginManager.getInstance().logOut();
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccountsByType(context.getString(R.string.account_type))) {
            am.removeAccount(account, null, null);
        }
        clearSession();
        broadcastAction(context, action);
    }

    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
