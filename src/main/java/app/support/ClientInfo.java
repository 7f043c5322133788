/*
 * Names the client as "android-" followed by the device's SDK level, e.g. android-34 on level 34.
 */
package app.support;

import android.os.Build;

public class ClientInfo {
    public static String getClientName() {
        return "android-" + Build.VERSION.SDK_INT;
    }
}
