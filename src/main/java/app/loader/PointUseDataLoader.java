package app.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Spends points on a card's reward. The answer has "status", "id" (the use code), "addin" (the
 * reward needs the ID card and payment card details first, sent as serial and remark) and "msg".
 */
public class PointUseDataLoader extends AsyncTaskLoader<Bundle> {
    private final String pointId;
    private final String cardNo;
    private final String serial;
    private final String remark;
    private Bundle result;

    public PointUseDataLoader(Context context, String pointId, String cardNo, String serial, String remark) {
        super(context);
        this.pointId = pointId;
        this.cardNo = cardNo;
        this.serial = serial;
        this.remark = remark;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Bundle loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).usePoint(pointId, cardNo, serial, remark);
    }

    @Override
    public void deliverResult(Bundle data) {
        result = data;
        super.deliverResult(data);
    }
}
