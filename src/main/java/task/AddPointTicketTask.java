package task;

import android.content.Context;

import tasks.ReceiptSaveTask;

/**
 * The receipt-ticket task as the coupon screen starts it, through its TaskFragment.
 */
public class AddPointTicketTask extends ReceiptSaveTask {

    public AddPointTicketTask(Context context, CardEventListener listener) {
        super(context, listener);
    }
}
