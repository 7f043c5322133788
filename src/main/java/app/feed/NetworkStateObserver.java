/*
 * One shared instance serves as a LiveData observer; the cast in onChanged means it must only
 * receive NetworkState values, and it logs each one.
 */
package app.feed;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.synera.cards.client.models.NetworkState;

/**
 * Logs every network state it observes.
 */

public final class NetworkStateObserver implements Observer {
    public static final NetworkStateObserver INSTANCE = new NetworkStateObserver();

    private NetworkStateObserver() {
    }

    @Override
    public final void onChanged(Object it) {
        NetworkState state = (NetworkState) it;
        int initialState = ShopSearchResultFragment.INITIAL_STATE;
        Log.d("network result", state.toString());
    }
}
