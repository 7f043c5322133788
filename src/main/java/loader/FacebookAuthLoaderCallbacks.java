/*
 * Loader callbacks that run one server sign-in on a background thread. onCreateLoader builds a
 * loader that reads the token, user id and app id from the args bundle, and onLoadFinished hands
 * the tagged bundle to the listener on the main thread.
 */
package loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Signs in on the server with a Facebook access token and hands the answer to the listener as a
 * "loginfacebook" result.
 */
public class FacebookAuthLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {
    private final Context context;
    private final CardEvents.CardEventListener listener;

    public FacebookAuthLoaderCallbacks(Context context, CardEvents.CardEventListener listener) {
        // The application context is kept so the callbacks do not hold on to the screen that
        // created them.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, final Bundle args) {
        return new AsyncTaskLoader<Bundle>(context) {
            @Override
            protected void onStartLoading() {
                // forceLoad runs on every start because the loader keeps no result of its own, so
                // a start after a stop calls the server again.
                forceLoad();
            }

            @Override
            public Bundle loadInBackground() {
                Bundle result = new ApiClient(getContext(), ApiConfig.apiUrl).loginWithFacebook(
                        args.getString("access_token"), args.getString("userid"), args.getString("appid"));
                // The "task" key lets a listener shared by several requests tell this result apart
                // from the others.
                result.putString("task", "loginfacebook");
                return result;
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle result) {
        listener.onPostExecute(result);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
    }
}
