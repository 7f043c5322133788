/*
 * Fills the detail views straight from intent extras, with no network call. Times arrive as Unix
 * seconds and are formatted in the device's locale and time zone.
 */
package com.synera.cards.client

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import app.support.ImageLoader
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.shwepalin.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows one appointment as the appointment list passes it: the activity, its day and hours (start
 * and end in seconds), its status, the contact and the remark.
 */
class BookingAppointmentDetailActivity : ToolAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_appointment_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Seconds times 1000 gives the milliseconds Date expects. For example, 1700000000 becomes
        // 1700000000000. A missing extra gives 0, the epoch.
        val start = Date(intent.getLongExtra("ARG_START_TIME", 0) * 1000L)
        val end = Date(intent.getLongExtra("ARG_END_TIME", 0) * 1000L)
        val day = SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.getDefault()).format(start)
        // The end shows only its hours and minutes, after the start's full day and time.
        val until = SimpleDateFormat("HH:mm", Locale.getDefault()).format(end)
        findViewById<TextView>(R.id.tvAppointmentName).text = intent.getStringExtra("ARG_ACTIVITY_NAME")
        findViewById<TextView>(R.id.tvAppointmentTime).text = "$day - $until"
        // Status letters map to fixed English words. An unknown or missing code shows empty text.
        findViewById<TextView>(R.id.tvAppointmentStatus).text = when (intent.getStringExtra("ARG_APPOINTMENT_STATUS")) {
            "A" -> "Approved"
            "R" -> "Reject"
            "W" -> "Wait"
            "C" -> "Cancel"
            else -> ""
        }
        findViewById<TextView>(R.id.tvAppointmentPhone).text = intent.getStringExtra("ARG_PHONE")
        findViewById<TextView>(R.id.tvAppointmentRemark).text = intent.getStringExtra("ARG_REMARK")
        ImageLoader(this).load(intent.getStringExtra("ARG_FULL_PATH_IMAGE"), findViewById<ImageView>(R.id.imgAppointment), null, 0, 0)
    }
}
