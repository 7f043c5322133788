/*
 * Starts sign-in loaders on the activity's loader manager; the FacebookAuthLoaderCallbacks passed
 * in build the loader and receive its result.
 */
package loader;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

/**
 * Runs the server sign-ins of a screen through its loader manager.
 */
public class AuthHelper {
    private static final int FACEBOOK_LOGIN = 1;
    private final FragmentActivity activity;

    public AuthHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public void loginWithFacebook(Bundle bundle, FacebookAuthLoaderCallbacks callbacks) {
        // restartLoader drops any earlier load under the same id, so each call signs in again with
        // the new bundle rather than reusing an old result.
        LoaderManager.getInstance(activity).restartLoader(FACEBOOK_LOGIN, bundle, callbacks);
    }
}
