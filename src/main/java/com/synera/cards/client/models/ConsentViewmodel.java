/*
 * A plain object, not an androidx ViewModel: its constructor makes it the shared instance, so the
 * asking screen creates one and the consent screen later finds it through getInstance. mode tells
 * which flow asked: 0 for none, 1 for login and 2 for subscribe. response carries the answer to
 * observers.
 */
package com.synera.cards.client.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.synera.cards.client.ConsentActivity;

/**
 * Carries the consent screen's answer back to the screen that asked for it: 1 when consent is
 * given, 2 when it is refused. The newest instance is the one ConsentActivity answers through.
 */
public class ConsentViewmodel {
    private static ConsentViewmodel instance;
    private final MutableLiveData<Integer> response = new MutableLiveData<>();
    private int mode = 0;

    public ConsentViewmodel() {
        instance = this;
    }

    public static ConsentViewmodel getInstance() {
        return instance;
    }

    public void setModeLogin() {
        mode = 1;
    }

    /**
     * Consent asked for before subscribing to a card; the screen can be closed.
     */
    public void setModeSubscrib(String cardId) {
        mode = 2;
    }

    public int getMode() {
        return mode;
    }

    public LiveData<Integer> getResponse() {
        return response;
    }

    public void setOK(ConsentActivity activity) {
        // setValue must be called on the main thread, which applies to setCancel as well.
        response.setValue(1);
    }

    public void setCancel() {
        response.setValue(2);
    }
}
