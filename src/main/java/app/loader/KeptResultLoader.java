/*
 * Base for the one-shot loaders: deliverResult records each result, and onStartLoading hands it
 * back instead of loading again.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that keeps its last result and hands it again when it is started, loading only while
 * it has none.
 */
public abstract class KeptResultLoader<T> extends AsyncTaskLoader<T> {
    protected T result;

    protected KeptResultLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // A null result is never treated as kept, so a loader whose load returned null fetches
        // again on its next start.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        super.deliverResult(data);
    }
}
