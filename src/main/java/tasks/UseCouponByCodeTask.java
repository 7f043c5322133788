/*
 * Redeems a coupon through ApiClient.useCoupon by scanned code, passing the bundle's "feed_id" and
 * "code" and leaving both card and coupon ids null, the reverse of what UseCouponWithIdTask fills
 * in.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Uses the coupon of a scanned coupon QR code ("code"), the local coupon "feed_id" when known. The
 * result is a "UseCoupon" bundle with "code" 200 and the "transaction_id" when it was used.
 */
public class UseCouponByCodeTask extends CardEvents<Bundle> {

    public UseCouponByCodeTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).useCoupon(null, null,
                params[0].getString("feed_id"), params[0].getString("code"));
        // The "task" key is added to whatever bundle the call returned, whatever its code.
        result.putString("task", "UseCoupon");
        return result;
    }
}
