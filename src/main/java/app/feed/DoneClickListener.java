/*
 * On click, dismisses the PointFragment's qrAlert dialog, so qrAlert must already be set when the
 * click arrives.
 */
package app.feed;

import android.view.View;

/**
 * Closes the used-points dialog.
 */
class DoneClickListener implements View.OnClickListener {
    final PointFragment fragment;

    DoneClickListener(PointFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.qrAlert.dismiss();
    }
}
