/*
 * Turns a list-item click into a navigation action based on mode. In mode 0 it copies fields from
 * a Booking's appointment into Intent extras and starts BookingAppointmentDetailActivity from the
 * Booking's own context. In any other mode it hands the clicked view to
 * ShopHomeFragment.openRecommendedSearch. The payload type must match the mode, since each branch
 * casts it without a check.
 */
package app.adapter

import android.content.Intent
import android.view.View
import com.synera.cards.client.BookingAppointmentDetailActivity
import app.feed.ShopHomeFragment
import app.support.ApiConfig
import app.support.DateUtils

// mode 0 opens the appointment detail screen; any other mode forwards the click to ShopHomeFragment
class BookingClickListener(val payload: Any, val mode: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // A payload that is not a Booking throws ClassCastException here.
                val booking = payload as BookingAppointmentAdapter.Booking
                val intent = Intent(
                    booking.context,
                    BookingAppointmentDetailActivity::class.java
                )
                // Appointment id, card id, slot id and duration are converted with toInt(), so the
                // receiving screen must read them as Int extras. Start and end times keep their
                // own type.
                intent.putExtra(
                    "ARG_APPOINTMENT_ID",
                    booking.appointment.appointment_id.toInt()
                )
                intent.putExtra(
                    "ARG_ACTIVITY_NAME",
                    booking.appointment.activity_name
                )
                intent.putExtra(
                    "ARG_CARD_ID",
                    booking.appointment.card_id.toInt()
                )
                intent.putExtra(
                    "ARG_SLOT_ID",
                    booking.appointment.slot_id.toInt()
                )
                intent.putExtra(
                    "ARG_START_TIME",
                    booking.appointment.start_time
                )
                intent.putExtra(
                    "ARG_END_TIME",
                    booking.appointment.end_time
                )
                intent.putExtra(
                    "ARG_DURATION",
                    booking.appointment.duration.toInt()
                )
                intent.putExtra(
                    "ARG_PHONE",
                    booking.appointment.contact
                )
                intent.putExtra(
                    "ARG_REMARK",
                    booking.appointment.remark
                )
                // The image path is joined to ApiConfig.imageBaseUrl by plain concatenation, so
                // the stored path must fit directly after that base.
                intent.putExtra(
                    "ARG_FULL_PATH_IMAGE",
                    ApiConfig.imageBaseUrl + booking.appointment.image
                )
                // Weekdays are parsed by DateUtils before being sent. BookingSlotAdapter, by
                // contrast, passes its slot's weekdays unchanged under the same key.
                intent.putExtra(
                    "ARG_ARRAY_INT_DAY",
                    DateUtils().parseWeekdays(booking.appointment.weekdays)
                )
                // The row's filter string travels under ARG_STATUS_ACTIVE and the raw status code
                // under ARG_APPOINTMENT_STATUS.
                intent.putExtra(
                    "ARG_STATUS_ACTIVE",
                    booking.filter
                )
                intent.putExtra(
                    "ARG_APPOINTMENT_STATUS",
                    booking.appointment.status
                )
                // The activity is started from the Booking's context, not from the clicked view's
                // context.
                booking.context.startActivity(intent)
            }

            else -> {
                (payload as ShopHomeFragment).openRecommendedSearch(
                    v!!
                )
            }
        }
    }
}
