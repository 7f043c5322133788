/*
 * Redeems a coupon through the same ApiClient.useCoupon call as UseCouponByCodeTask, but fills the
 * card id, coupon id and feed id from the bundle and passes null where the scanned code would go.
 * Only the first bundle of params is read.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Uses the coupon "coupon_id" (its source id) of the card "card_id" without a scanned code. The
 * result is a "UseCouponNoQr" bundle with "code" 200 and the "transaction_id" when it was used.
 */
public class UseCouponWithIdTask extends CardEvents<Bundle> {

    public UseCouponWithIdTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).useCoupon(params[0].getString("card_id"),
                params[0].getString("coupon_id"), params[0].getString("feed_id"), null);
        result.putString("task", "UseCouponNoQr");
        return result;
    }
}
