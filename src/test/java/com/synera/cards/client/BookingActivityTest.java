/*
 * Walks the booking flow of a signed-in card account with Robolectric: the card home's grid leads
 * to the appointment list, then the slot list, a slot's detail, the managing screen and the
 * join-status screen. Each screen is built from the Intent its predecessor started, taken through
 * CardScreens.next, so the tests check both the extras handed along and what each screen shows.
 * Lists fill asynchronously, so each is awaited with TestServer.waitFor and then laid out by hand
 * before its children are read. Joins change server state, so in the last test the order of joins
 * decides each result.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;



@RunWith(RobolectricTestRunner.class)
public class BookingActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Signing in before each test gives every screen below the same account.
        TestServer.signIn(context);
    }

    /** Shwe Palin Member Card's home from the card list, its grid's Booking entry tapped. */
    private ActivityController<BookingActivity> openBooking() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        // Grid child 5, the sixth entry, must be titled Booking; the click below relies on that
        // position.
        assertEquals("Booking", ((TextView) grid.getChildAt(5).findViewById(R.id.menu_title)).getText().toString());
        grid.getChildAt(5).performClick();
        // setup() builds the booking screen from the started Intent and runs it to resumed;
        // callers keep the controller to pause and resume it later.
        return Robolectric.buildActivity(BookingActivity.class, CardScreens.next(home, BookingActivity.class)).setup();
    }

    private static RecyclerView layout(RecyclerView list) {
        // measure(0, 0) passes UNSPECIFIED specs; the fixed 1080 by 1920 layout box is what makes
        // the RecyclerView create its row views as children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The appointment list once loaded with at least the given number of rows, laid out. */
    private static RecyclerView appointments(BookingActivity booking, int atLeast) throws Exception {
        RecyclerView list = booking.findViewById(R.id.rvAppointments);
        // The adapter may still be null or short while loading, so both are checked on every poll.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= atLeast);
        return layout(list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The card's slot list opened from the booking screen, loaded and laid out. */
    private static BookingSlotActivity openSlots(BookingActivity booking) throws Exception {
        booking.findViewById(R.id.btBookingSlots).performClick();
        Intent intent = CardScreens.next(booking, BookingSlotActivity.class);
        assertEquals("OL1001", intent.getStringExtra("ARG_CARD_ID"));
        BookingSlotActivity slots = Robolectric.buildActivity(BookingSlotActivity.class, intent).setup().get();
        RecyclerView list = slots.findViewById(R.id.rvSlot);
        // Exactly two slots are expected; the tests below name them by position, 0 and 1.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layout(list);
        return slots;
    }

    /** Joins from the managing screen with the day at that place (0: the first) and its first time; returns the result screen. */
    private static BookingJoinStatusActivity join(Intent managingIntent, int day) throws Exception {
        BookingManagingActivity managing = Robolectric.buildActivity(BookingManagingActivity.class, managingIntent).setup().get();
        ((Spinner) managing.findViewById(R.id.spDay)).setSelection(day);
        managing.findViewById(R.id.btJoin).performClick();
        // The join answer is awaited by waiting for the managing screen to finish, after which the
        // status screen's Intent is read from it.
        TestServer.waitFor(managing::isFinishing);
        return Robolectric.buildActivity(BookingJoinStatusActivity.class, CardScreens.next(managing, BookingJoinStatusActivity.class)).setup().get();
    }

    private static int mark(BookingJoinStatusActivity status) {
        // The drawable's source resource id tells success (check_mark) from refusal (cancel_mark)
        // in the tests.
        return shadowOf(((ImageView) status.findViewById(R.id.imgJoinStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theHomeGridsBookingEntryShowsTheSeededAppointment() throws Exception {
        BookingActivity booking = openBooking().get();
        assertEquals("Booking", booking.getTitle().toString());
        // Row 0 is the appointment already seeded on the server for this account.
        View row = appointments(booking, 1).getChildAt(0);
        assertEquals("Cooking class", text(row, R.id.tv_activity_name));
        assertEquals("Approved", text(row, R.id.tv_status));
    }

    @Test
    public void anAppointmentOpensItsDetailWithItsTimes() throws Exception {
        BookingActivity booking = openBooking().get();
        appointments(booking, 1).getChildAt(0).findViewById(R.id.itemAppoint).performClick();
        Intent intent = CardScreens.next(booking, BookingAppointmentDetailActivity.class);
        assertEquals(1797674400L, intent.getLongExtra("ARG_START_TIME", 0));
        assertEquals(2, intent.getIntExtra("ARG_SLOT_ID", 0));
        Activity detail = Robolectric.buildActivity(BookingAppointmentDetailActivity.class, intent).setup().get();
        assertEquals("Cooking class", ((TextView) detail.findViewById(R.id.tvAppointmentName)).getText().toString());
        assertEquals("Approved", ((TextView) detail.findViewById(R.id.tvAppointmentStatus)).getText().toString());
        assertEquals("aye@example.com", ((TextView) detail.findViewById(R.id.tvAppointmentPhone)).getText().toString());
    }

    @Test
    public void aSlotsDetailShowsItsInformation() throws Exception {
        BookingSlotActivity slots = openSlots(openBooking().get());
        RecyclerView list = slots.findViewById(R.id.rvSlot);
        assertEquals("Hair cut", text(list.getChildAt(0), R.id.tvSlotName));
        list.getChildAt(0).findViewById(R.id.btSlotDetail).performClick();
        BookingDetailActivity detail = Robolectric.buildActivity(BookingDetailActivity.class, CardScreens.next(slots, BookingDetailActivity.class)).setup().get();
        TextView name = detail.findViewById(R.id.tvSlotActivityName);
        // The slot detail fills its name after its own load, so an empty name means it has not
        // loaded yet.
        TestServer.waitFor(() -> name.getText().length() > 0);
        assertEquals("Hair cut", name.getText().toString());
        assertEquals("A wash, cut and style with one of our stylists.", ((TextView) detail.findViewById(R.id.tvSlotDetail)).getText().toString());
    }

    @Test
    public void joiningInsideTheHoursShowsTheCheckMarkClosesTheSlotScreensAndListsTheAppointmentAsWaiting() throws Exception {
        ActivityController<BookingActivity> controller = openBooking();
        // before counts the appointments already listed, so the new one is expected at index
        // before and the list at before + 1 rows.
        int before = appointments(controller.get(), 1).getAdapter().getItemCount();
        BookingSlotActivity slots = openSlots(controller.get());
        ((RecyclerView) slots.findViewById(R.id.rvSlot)).getChildAt(0).findViewById(R.id.btSlotDetail).performClick();
        BookingDetailActivity detail = Robolectric.buildActivity(BookingDetailActivity.class, CardScreens.next(slots, BookingDetailActivity.class))
                .setup().pause().resume().get();
        // Resumed again, the detail still holds one close receiver, as the list does.
        assertEquals(2, CardScreens.receivers("close_booking_before_success"));
        detail.findViewById(R.id.btDetailJoin).performClick();
        Intent managing = CardScreens.next(detail, BookingManagingActivity.class);
        // The managing screen gets the slot's first time, "09:00", the same start later shown in
        // the new row as "09:00 - 10:00".
        assertEquals("09:00", managing.getStringExtra("ARG_START_TIME"));
        BookingJoinStatusActivity status = join(managing, 0);
        assertEquals(R.drawable.check_mark, mark(status));
        // Runs pending main-looper work so the closing after success reaches the slot list and
        // detail before they are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(slots.isFinishing() && detail.isFinishing());
        status.findViewById(R.id.btGotIt).performClick();
        assertTrue(status.isFinishing());
        // Pausing and resuming the booking screen makes it load its appointments again, which the
        // wait below depends on.
        controller.pause().resume();
        RecyclerView list = appointments(controller.get(), before + 1);
        View row = list.getChildAt(before);
        assertEquals("Hair cut", text(row, R.id.tv_activity_name));
        // A fresh join is listed as Wait, not Approved like the seeded row.
        assertEquals("Wait", text(row, R.id.tv_status));
        assertEquals("09:00 - 10:00", text(row, R.id.tv_manager_name));
    }

    /** The slot at that place of a newly opened slot list joined on the day at that place; the list and the result. */
    private static BookingJoinStatusActivity joinFromTheList(BookingActivity booking, int slot, int day) throws Exception {
        BookingSlotActivity slots = openSlots(booking);
        ((RecyclerView) slots.findViewById(R.id.rvSlot)).getChildAt(slot).findViewById(R.id.btSlotJoin).performClick();
        BookingJoinStatusActivity status = join(CardScreens.next(slots, BookingManagingActivity.class), day);
        ShadowLooper.idleMainLooper();
        // The slot list must close exactly when the status extra is 200; a refused join leaves it
        // open.
        assertEquals(status.getIntent().getIntExtra("status", 0) == 200, slots.isFinishing());
        return status;
    }

    /**
     * The one place of Cooking class is taken on the seeded appointment's day (the first Saturday
     * offered, at the latest), not on the next one; the same account can't join one time twice.
     */
    @Test
    public void aSlotFullOnOneDayIsJoinedOnAnotherButOneTimeIsNotJoinedTwice() throws Exception {
        BookingActivity booking = openBooking().get();
        // Slot 1 on day 1 joins the slot that is full on its other day; slot 0 on day 0 then
        // succeeds once and, repeated, is refused with cancel_mark as a second join of the same
        // time.
        assertEquals(R.drawable.check_mark, mark(joinFromTheList(booking, 1, 1)));
        assertEquals(R.drawable.check_mark, mark(joinFromTheList(booking, 0, 0)));
        // Each call opens a new slot list, so this third join runs against the state the first two
        // left on the server.
        assertEquals(R.drawable.cancel_mark, mark(joinFromTheList(booking, 0, 0)));
    }
}
