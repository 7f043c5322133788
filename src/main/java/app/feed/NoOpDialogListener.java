/*
 * The constructor takes a PointFragment.PointUseLoader but keeps no reference to it, so instances
 * hold no state.
 */
package app.feed;

import android.content.DialogInterface;

/**
 * Dialog click listener that does nothing.
 */
class NoOpDialogListener implements DialogInterface.OnClickListener {
    NoOpDialogListener(PointFragment.PointUseLoader pointUseLoader) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
