/*
 * Observes a payment result bundle. Only an observer built with LinePayActivity.DEFAULT_ARG passes
 * the bundle, with the screen, to the companion's onPaymentResult. Any other type ignores every
 * value.
 */
package callbacks;

import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.synera.cards.client.LinePayActivity;

/**
 * Hands a payment's result to the LINE Pay screen; type tells which result it observes.
 */
public class OrderObserver implements Observer<Bundle> {
    private final LinePayActivity activity;
    private final int type;

    public OrderObserver(LinePayActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onChanged(Bundle result) {
        if (type == LinePayActivity.DEFAULT_ARG) {
            LinePayActivity.Companion.onPaymentResult(activity, result);
        }
    }
}
