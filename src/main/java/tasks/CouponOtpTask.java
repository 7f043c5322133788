/*
 * Runs one coupon check on a background thread through CardEvents, passing CardID, otp and level
 * from the first bundle given to execute.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Checks the one-time code ("otp") of a shop's coupon QR for the card "CardID". The result is a
 * "couponotp" bundle holding the "otp" the coupon QR then carries.
 */
public class CouponOtpTask extends CardEvents<Bundle> {

    public CouponOtpTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        Bundle result = new ApiClient(context, ApiConfig.apiUrl).checkCouponOtp(params[0].getString("CardID"),
                params[0].getString("otp"), params[0].getString("level"));
        // The "task" tag lets a listener shared by several CardEvents tasks route this result.
        result.putString("task", "couponotp");
        return result;
    }
}
