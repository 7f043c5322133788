/*
 * A click handler that holds its detail screen and a mode. Only mode 0 acts, passing the screen
 * and the clicked view to the companion's startBookingManaging. Any other mode ignores the click.
 */
package callbacks;

import android.view.View;

import com.synera.cards.client.BookingDetailActivity;

/**
 * The detail screen's Join: mode 0 goes on to managing the slot shown.
 */
public class BookingClickListener implements View.OnClickListener {
    private final BookingDetailActivity activity;
    private final int mode;

    public BookingClickListener(BookingDetailActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            BookingDetailActivity.Companion.startBookingManaging(activity, v);
        }
    }
}
