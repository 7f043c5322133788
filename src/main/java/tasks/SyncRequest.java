/*
 * A CardEvents task that runs a full card sync in the background and reports whether it succeeded
 * as "status".
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Fetches the signed-in account's cards into the local store. The result is a "getcards" bundle
 * that hands the token back under "msg" and "token".
 */
public class SyncRequest extends CardEvents<Bundle> {

    public SyncRequest(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        // execute needs at least one bundle, or reading params[0] throws. The token is not passed
        // to the sync call; it is only echoed back in the result.
        String token = params[0].getString("token");
        ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        Bundle result = new Bundle();
        result.putString("task", "getcards");
        result.putBoolean("status", api.syncCards());
        result.putString("msg", token);
        result.putString("token", token);
        return result;
    }
}
