package app.loader;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Answers a point use the shop asked for: key is its tid, serial "1" accepts and "0" declines.
 * The result is true when the server took the answer.
 */
public class CardCheckLoader extends AsyncTaskLoader<Boolean> {
    private final String key;
    private final String serial;
    private Boolean result;

    public CardCheckLoader(Activity activity, String key, String serial) {
        super(activity);
        this.key = key;
        this.serial = serial;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Boolean loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).confirmPointUse(key, serial);
    }

    @Override
    public void deliverResult(Boolean data) {
        result = data;
        super.deliverResult(data);
    }
}
