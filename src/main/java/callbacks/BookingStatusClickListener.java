/*
 * Holds the join-result screen and finishes it on click without setting a result.
 */
package callbacks;

import android.view.View;

import com.synera.cards.client.BookingJoinStatusActivity;

/**
 * "Got it" on the join result closes the result screen.
 */
public class BookingStatusClickListener implements View.OnClickListener {
    private final BookingJoinStatusActivity activity;

    public BookingStatusClickListener(BookingJoinStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
