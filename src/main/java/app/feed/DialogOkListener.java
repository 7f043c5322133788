/*
 * On the dialog's OK click, reaches the checkout activity through the result observer's fragment.
 * It then sets RESULT_OK with an empty Intent and finishes the activity.
 */
package app.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class DialogOkListener implements DialogInterface.OnClickListener {
    final CheckoutFragment.ResultObserver observer;

    DialogOkListener(CheckoutFragment.ResultObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        this.observer.fragment.activity.setResult(Activity.RESULT_OK, intent);
        this.observer.fragment.activity.finish();
    }
}
