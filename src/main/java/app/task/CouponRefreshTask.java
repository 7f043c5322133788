/*
 * Runs one coupon request off the main thread through CardEvents. The request bundle carries the
 * paging bounds and the validity filter, and the API's bundle goes back tagged.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import tasks.CardEvents;

/**
 * Fetches a page of the coupons of the card "card_id" into the local store: the valid ones
 * ("isvalid" 1) or the used and expired ones (2), received before "to" (0: the newest). The result
 * is a "getcoupons" bundle with "valid", "to" (where the next page ends) and "length".
 */
public class CouponRefreshTask extends CardEvents<Bundle> {

    public CouponRefreshTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle request = params[0];
        // Missing keys read as Bundle defaults: card_id null, from and to 0, and isvalid 0. The
        // "from" value is sent too, although the class comment names only "to".
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).getCoupons(request.getString("card_id"),
                request.getLong("from"), request.getLong("to"), request.getInt("isvalid"));
        // putString replaces any "task" value the API may have left in the bundle.
        result.putString("task", "getcoupons");
        return result;
    }
}
