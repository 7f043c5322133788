package app.loader;

import android.app.Activity;


import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Answers a point use the shop asked for: key is its tid, serial "1" accepts and "0" declines.
 * The result is true when the server took the answer.
 */
public class CardCheckLoader extends KeptResultLoader<Boolean> {
    private final String key;
    private final String serial;

    public CardCheckLoader(Activity activity, String key, String serial) {
        super(activity);
        this.key = key;
        this.serial = serial;
    }

    @Override
    public Boolean loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).confirmPointUse(key, serial);
    }
}
