package app.feed;

import android.content.DialogInterface;

/**
 * Dialog click listener that starts the loader again.
 */
class ReloadDialogListener implements DialogInterface.OnClickListener {
    final PointFragment host;

    ReloadDialogListener(PointFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // restartLoader starts a fresh load for this transaction even if loader 2 already exists.
        host.getLoaderManager().restartLoader(2, null,
                host.new CardCheckLoaderCallbacks(host.transactionId, "1"));
    }
}
