/*
 * Observes a Boolean progress flag, showing the activity's progress dialog on true and dismissing
 * it on false.
 */
package com.synera.cards.client;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

class MycardsProgressObserver implements Observer {
    final MycardsActivity activity;

    MycardsProgressObserver(MycardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(@Nullable Object value) {
        Boolean showProgress = (Boolean) value;
        // A null value matches neither branch and leaves the progress UI as it is.
        if (showProgress != null && showProgress) {
            activity.createProgress();
        } else if(showProgress != null && !showProgress) {
            activity.dismisProgress();
        }
    }
}
