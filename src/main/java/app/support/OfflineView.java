/*
 * Shows a long Snackbar with the network error text when AppUtils reports no connection, and does
 * nothing otherwise.
 */
package app.support;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.shwepalin.R;

/**
 * Tells the user, over the given container, that there is no connection.
 */
public class OfflineView {
    private final Activity activity;
    private final ViewGroup container;

    public OfflineView(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Shows the notice only while no network is connected.
     */
    public void show() {
        if (AppUtils.getConnectionType(activity) == -1) {
            // Without a container, the activity's content frame anchors the Snackbar, which needs
            // a view to attach to.
            View anchor = container != null ? container : activity.findViewById(android.R.id.content);
            Snackbar.make(anchor, R.string.MSG_NETWORK_ERROR, Snackbar.LENGTH_LONG).show();
        }
    }
}
