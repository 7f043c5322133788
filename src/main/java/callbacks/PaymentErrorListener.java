/*
 * Dialog button handler for a failed payment. On click it closes the payment screen with
 * RESULT_CANCELED and hands the order id back in the "order_id" extra, so the caller learns which
 * order went unpaid.
 */
package callbacks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.synera.cards.client.LinePayActivity;

/**
 * OK on a failed payment: back to the order, which stays unpaid.
 */
public class PaymentErrorListener implements DialogInterface.OnClickListener {
    private final String orderId;
    private final LinePayActivity activity;

    public PaymentErrorListener(String orderId, LinePayActivity activity) {
        this.orderId = orderId;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result is set before finish so that the caller receives it.
        activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("order_id", orderId));
        activity.finish();
    }
}
