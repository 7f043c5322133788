/*
 * Loader that sends one accept-or-decline answer through ApiClient.confirmPointUse in the
 * background. The Boolean it returns is never null, so the base class hands it again on restart
 * and the answer is posted once per loader.
 */
package app.loader;

import android.app.Activity;


import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Answers a point use the shop asked for: tid is its id, confirm "1" accepts and "0" declines.
 * The result is true when the server took the answer.
 */
public class CardCheckLoader extends KeptResultLoader<Boolean> {
    private final String tid;
    private final String confirm;

    public CardCheckLoader(Activity activity, String tid, String confirm) {
        super(activity);
        this.tid = tid;
        this.confirm = confirm;
    }

    @Override
    public Boolean loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).confirmPointUse(tid, confirm);
    }
}
