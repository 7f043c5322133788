/*
 * Each call reads default preferences afresh; nothing is cached.
 */
package share;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The uids another app of the same account shares with this one ("shared_uids", comma separated);
 * while there are none, the sync asks the server for the account's uid.
 */
public class SharedAccount {
    public static String[] getSharedUids(Context context) {
        String uids = PreferenceManager.getDefaultSharedPreferences(context).getString("shared_uids", "");
        // An unset or empty value gives an empty array rather than one empty uid. Entries are not
        // trimmed, so "a, b" yields "a" and " b".
        return TextUtils.isEmpty(uids) ? new String[0] : uids.split(",");
    }
}
