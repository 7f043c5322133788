/*
 * Shows a list of booking appointments as cards, each with day, month name, activity name, a
 * start–end time range and a status label with icon. onCreateViewHolder inflates
 * item_booking_appointments, and onBindViewHolder fills that row from the Booking at the same
 * position. Each card gets a BookingClickListener in mode 0, so a tap opens the detail screen for
 * that same Booking. Booking carries the Context used to start that screen, along with the card id
 * and filter string that go with it.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.support.DateUtils
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.shwepalin.R

class BookingAppointmentAdapter(
    private val bookings: ArrayList<Booking>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class BookingAppointmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemCard: CardView = view.findViewById(R.id.itemAppoint)
        val dateText: TextView = view.findViewById(R.id.tv_number_date)
        val monthText: TextView = view.findViewById(R.id.tv_month)
        val activityNameText: TextView = view.findViewById(R.id.tv_activity_name)
        val managerText: TextView = view.findViewById(R.id.tv_manager_name)
        val statusText: TextView = view.findViewById(R.id.tv_status)
        val statusImage: ImageView = view.findViewById(R.id.imgv_status)
    }

    override fun getItemCount(): Int {
        return bookings.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The cast holds because onCreateViewHolder only ever returns a
        // BookingAppointmentViewHolder.
        val bookingHolder = holder as BookingAppointmentViewHolder
        val booking = bookings[position]
        // Status codes A, R, W and C each map to a label and a drawable. Any other code, including
        // lower-case letters, takes the else pair.
        val (statusText, statusImage) = when (booking.appointment.status) {
            "A" -> Pair("Approved", R.drawable.approve_icon)
            "R" -> Pair("Reject", R.drawable.reject_icon)
            "W" -> Pair("Wait", R.drawable.wait_icon)
            "C" -> Pair("Cancel", R.drawable.cancel_icon)
            else -> Pair("", -1)
        }
        // start and end times are in seconds
        val dateFields = DateUtils().toFields(booking.appointment.start_time * 1000L)
        val dateUtils = DateUtils()
        val startTimeMs = booking.appointment.start_time * 1000L
        val endTimeMs = booking.appointment.end_time * 1000L
        bookingHolder.dateText.text = dateFields.day.toString()
        bookingHolder.monthText.text = dateFields.monthName
        bookingHolder.activityNameText.text = booking.appointment.activity_name ?: "Undefined"
        // Although it is stored in managerText, this view shows the time range. Hours and minutes
        // are zero-padded, so a 9:05 start and 10:30 end read "09:05 - 10:30".
        bookingHolder.managerText.text = "${
            "%02d"
                .format(dateUtils.toFields(startTimeMs).hour)
        }:${
            "%02d"
                .format(dateUtils.toFields(startTimeMs).minute)
        } - ${
            "%02d".format(dateUtils.toFields(endTimeMs).hour)
        }:${
            "%02d".format(
                dateUtils.toFields(endTimeMs).minute
            )
        }"
        bookingHolder.statusText.text = statusText
        bookingHolder.statusImage.setImageResource(statusImage)
        // Mode 0 makes the listener treat the payload as a Booking and open the appointment detail
        // screen.
        bookingHolder.itemCard.setOnClickListener(BookingClickListener(booking, 0))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_booking_appointments,
            parent,
            false
        )
        return BookingAppointmentViewHolder(itemView)
    }
    /**
     * Row data: context is what BookingClickListener starts the detail activity from, and filter
     * is passed on to that screen as ARG_STATUS_ACTIVE.
     */
    data class Booking(
        val context: Context,
        val appointment: BookingAppointmentResponse.DataModel,
        val cardId: String,
        val filter: String
    )
}
