/*
 * Filters location fixes from the Android location callbacks and passes a fix on to
 * LocationHelper.updateLocation only when it beats the last one passed on. The accepted fix is
 * kept in lastLocation, and each new fix is judged against it by age, accuracy and provider.
 * clearLastLocation resets that state, so the next fix is always accepted. The status and provider
 * callbacks do nothing.
 */
package app.support;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class BestLocationListener implements LocationListener {
    private Location lastLocation = null;
    private LocationHelper listener;
    public BestLocationListener(LocationHelper listener){
        this.listener = listener;
    }

    public void clearLastLocation(){
        lastLocation = null;
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.e("","Location manager! "+location.getProvider() + ":" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
        boolean update = true;
        if(lastLocation != null){
            // Two minutes (120000 ms) is the cutoff. A fix 130000 ms newer is accepted whatever
            // its accuracy, one 130000 ms older is dropped, and anything in between goes to the
            // accuracy checks.
            long timedelta = location.getTime() - lastLocation.getTime();
            boolean isSignificantlyNewer = timedelta >= 2 * 60 * 1000;
            boolean isSignificantlyOlder = timedelta < -2 * 60 * 1000;
            boolean isNewer = timedelta > 0;

            if(!isSignificantlyNewer){
                if(!isSignificantlyOlder){
                    // The cast truncates toward zero, so accuracies of 15.7 and 15.2 give a delta
                    // of 0 and count as neither more nor less accurate.
                    int accuracyDelta = (int)(location.getAccuracy() - lastLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                    String provider = location.getProvider();
                    String lastProvider = lastLocation.getProvider();
                    boolean isFromSameProvider = provider == null ? lastProvider == null : provider.equals(lastProvider);

                    // keep the old fix unless the new one is better
                    if (!isMoreAccurate && (!isNewer || isLessAccurate) && (!isNewer || isSignificantlyLessAccurate || !isFromSameProvider)){
                        update = false;
                    }
                }else{
                    update = false;
                }
            }
        }
        if(update){
            lastLocation = location;
            listener.updateLocation(location);
        }
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}
    @Override
    public void onProviderEnabled(String s) {}
    @Override
    public void onProviderDisabled(String s) {}
}
