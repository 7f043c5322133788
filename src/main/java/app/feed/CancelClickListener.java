/*
 * On a dialog click, starts loader 2 of the PointFragment with a card check for its transactionId
 * and "0". If loader 2 already exists, LoaderManager reuses it instead of restarting it.
 */
package app.feed;

import android.content.DialogInterface;

/**
 * Dialog click listener that declines the point use the host asked to confirm.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final PointFragment host;

    CancelClickListener(PointFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.getLoaderManager().initLoader(2, null,
                host.new CardCheckLoaderCallbacks(host.transactionId, "0"));
    }
}
