/*
 * Builds and shows a confirm-or-cancel alert. The positive listener is given this object, and
 * context is package-visible so LogoutClickListener, in the same package, can read it. Cancel has
 * no listener and only dismisses.
 */
package app.support;

import android.app.AlertDialog;
import android.content.Context;

import com.synera.cards.shwepalin.R;

/**
 * Asks whether to sign out; yes signs out through LogoutClickListener.
 */
public class LogoutDialog {
    final Context context;

    public LogoutDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context).setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.logout, new LogoutClickListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
