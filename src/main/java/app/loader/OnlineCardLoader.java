/*
 * Loader for the online card store that fetches a page through ApiClient.loadStoreCards on a
 * background thread and keeps it. The loaded flag set in deliverResult makes a restart hand the
 * last page again, null included, instead of reloading. For the nearby view (offset -1) it first
 * looks for a last known device position; without coarse location permission or any fix, the
 * request goes out without coordinates.
 */
package app.loader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.OnlineCard;

import java.util.ArrayList;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * A page of the online card store from offset that matches keyword (all cards when it is null).
 * Offset -1 loads the cards near the device's last known position. The result is null when the
 * server can't be asked.
 */
public class OnlineCardLoader extends AsyncTaskLoader<ArrayList<OnlineCard>> {
    public final String keyword;
    private final int offset;
    private final String filter;
    private ArrayList<OnlineCard> result;
    private boolean loaded;

    public OnlineCardLoader(Activity activity, int offset, String keyword, String filter, boolean mainMode) {
        super(activity);
        this.offset = offset;
        this.keyword = keyword;
        this.filter = filter;
    }

    @Override
    protected void onStartLoading() {
        if (loaded) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public ArrayList<OnlineCard> loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).loadStoreCards(offset, keyword, filter,
                offset == -1 ? lastLocation() : null);
    }

    @Override
    public void deliverResult(ArrayList<OnlineCard> data) {
        result = data;
        loaded = true;
        super.deliverResult(data);
    }

    private Location lastLocation() {
        Context context = getContext();
        // Without the permission getLastKnownLocation throws a SecurityException, so the check
        // returns null first and the store gets no position.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are tried, in the order the manager lists them; the first
        // non-null fix is used, however old it is.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
