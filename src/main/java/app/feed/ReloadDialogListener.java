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
        // If loader 2 already exists, initLoader keeps it and its data instead of starting a fresh
        // load.
        host.getLoaderManager().initLoader(2, null,
                host.new CardCheckLoaderCallbacks(host.transactionId, "1"));
    }
}
