/*
 * A CardEvents task that looks up one coupon, using card_id and coupon_id from the first bundle
 * given to execute; the ApiClient call runs off the main thread.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Fetches one coupon ("coupon_id", its feed or source id) of the card "card_id" into the local
 * store. The result is a "getcoupondetail" bundle whose "data" is the coupon's usage history.
 */
public class GetCouponDetailTask extends CardEvents<Bundle> {

    public GetCouponDetailTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle result = new ApiClient(context, ApiConfig.apiUrl)
                .getCouponDetail(params[0].getString("card_id"), params[0].getString("coupon_id"));
        // The "task" tag lets a listener serving several tasks route this bundle.
        result.putString("task", "getcoupondetail");
        return result;
    }
}
