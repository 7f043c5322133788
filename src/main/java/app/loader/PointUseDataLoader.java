/*
 * Loader that runs one ApiClient.usePoint request in the background and keeps the answer bundle.
 * The client always returns a bundle, so a restart hands the same answer back rather than spending
 * points again; a second try with serial and remark, after an addin answer, needs a new loader.
 */
package app.loader;

import android.content.Context;
import android.os.Bundle;


import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Spends points on a card's reward. The answer has "status", "id" (the use code), "addin" (the
 * reward needs the ID card and payment card details first, sent as serial and remark) and "msg".
 */
public class PointUseDataLoader extends KeptResultLoader<Bundle> {
    private final String pointId;
    private final String cardNo;
    private final String serial;
    private final String remark;

    public PointUseDataLoader(Context context, String pointId, String cardNo, String serial, String remark) {
        super(context);
        this.pointId = pointId;
        this.cardNo = cardNo;
        this.serial = serial;
        this.remark = remark;
    }

    @Override
    public Bundle loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).usePoint(pointId, cardNo, serial, remark);
    }
}
