package com.synera.cards.client;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

/**
 * Shows the progress dialog on true and hides it on false; null changes nothing.
 */
class MycardsProgressObserver implements Observer {
    final MycardsActivity activity;

    MycardsProgressObserver(MycardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(@Nullable Object onBoolean) {
        Boolean hasChanged = (Boolean) onBoolean;
        if (hasChanged != null && hasChanged) {
            activity.createProgress();
        } else if(hasChanged != null && !hasChanged) {
            activity.dismisProgress();
        }
    }
}
