/*
 * A CardEvents task that sends the serial and card id from the first bundle given to execute, then
 * tags the server's answer so a shared listener can route it.
 */
package tasks;

import android.content.Context;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Adds the points of a receipt ticket ("serial") to the account, on the card "cardId" or, when
 * that is null, on the ticket's own card. The result is an "addpointticket" bundle with the
 * card ("card_id") and the points added ("new").
 */
public class ReceiptSaveTask extends CardEvents<Bundle> {

    public ReceiptSaveTask(Context context, CardEventListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle... params) {
        // cardId is passed on exactly as read from the bundle, null included; no lookup of the
        // ticket's card happens here.
        Bundle result = new ApiClient(context, ApiConfig.apiUrl)
                .addPointTicket(params[0].getString("serial"), params[0].getString("cardId"));
        result.putString("task", "addpointticket");
        return result;
    }
}
