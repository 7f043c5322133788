/*
 * Gathers position fixes from every enabled provider through one BestLocationListener. That
 * listener is given this helper and hands the fixes it keeps back through updateLocation, after
 * which only latitude and longitude reach the LocationCallbacks. startUpdates and stopUpdates
 * bracket the listening.
 */
package app.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
    private final LocationManager locationManager;
    private final LocationCallbacks callbacks;
    private final BestLocationListener listener;

    public LocationHelper(Context context, LocationCallbacks callbacks) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
        this.listener = new BestLocationListener(this);
    }

    /**
     * Listens to every enabled provider; the next fix is passed on whatever came before. Without
     * the location permission no fix comes.
     */
    public void startUpdates() {
        listener.clearLastLocation();
        for (String provider : locationManager.getProviders(true)) {
            try {
                // Zero time and zero distance ask for every fix the provider delivers. A
                // SecurityException returns at once, so providers after it are not asked.
                locationManager.requestLocationUpdates(provider, 0, 0, listener);
            } catch (SecurityException e) {
                return;
            }
        }
    }

    public void stopUpdates() {
        // Removes the one shared listener from every provider it was registered with.
        locationManager.removeUpdates(listener);
    }

    /**
     * A fix BestLocationListener kept.
     */
    public void updateLocation(Location location) {
        callbacks.onLocationUpdate(location.getLatitude(), location.getLongitude());
    }

    /**
     * Told the device's position as it becomes known.
     */
    public interface LocationCallbacks {
        void onLocationUpdate(double latitude, double longitude);
    }
}
