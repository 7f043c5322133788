/*
 * Builds the joinable day and time choices from the slot's extras, then posts the chosen start to
 * the join endpoint. onCreate fills the days and times lists alongside their label lists, so one
 * spinner position indexes both. join reads the choices back through those lists. showStatus then
 * opens the status screen and closes this one, whatever the outcome.
 */
package com.synera.cards.client

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import app.support.ApiClient
import app.support.AppUtils
import app.support.DateUtils
import com.synera.cards.client.models.ResultResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.shwepalin.R
import network.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Joins a booking slot: the user picks one of the slot's weekdays in the next two weeks and a
 * start time within its hours (one duration apart), and the answer's code opens
 * BookingJoinStatusActivity.
 */
class BookingManagingActivity : ToolAppActivity() {
    private var cardId: Int = 0
    private var slotId: Int = 0
    /**
     * Midnight timestamps in milliseconds of the matching days, in the same order as the day
     * spinner's labels.
     */
    private val days = ArrayList<Long>()
    /**
     * Start times as minutes after midnight, parallel to the time spinner's labels.
     */
    private val times = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_managing)

        cardId = intent.getIntExtra("ARG_CARD_ID", 0)
        slotId = intent.getIntExtra("ARG_SLOT_ID", 0)
        val duration = intent.getIntExtra("ARG_DURATION", 0)
        val start = toMinutes(intent.getStringExtra("ARG_START_TIME") ?: "")
        val end = toMinutes(intent.getStringExtra("ARG_END_TIME") ?: "")
        val weekdays = DateUtils().parseWeekdays(intent.getStringExtra("ARG_ARRAY_INT_DAY") ?: "")
        findViewById<TextView>(R.id.tvManagingName).text = intent.getStringExtra("ARG_ACTIVITY_NAME")

        // Starts today at midnight, so every added day also lands at midnight and join only has to
        // set the hour and minute.
        val day = Calendar.getInstance()
        day.set(Calendar.HOUR_OF_DAY, 0)
        day.set(Calendar.MINUTE, 0)
        day.set(Calendar.SECOND, 0)
        day.set(Calendar.MILLISECOND, 0)
        val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        val dayLabels = ArrayList<String>()
        // Checks today and the next 13 days. For example, Sunday is 1 and (1 + 5) % 7 + 1 = 7,
        // while Monday is 2 and gives 1.
        for (i in 0 until 14) {
            // Calendar counts Sunday as 1; the slot's weekdays count Monday as 1.
            if (weekdays.contains((day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)) {
                days.add(day.timeInMillis)
                dayLabels.add(dayFormat.format(day.time))
            }
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        val timeLabels = ArrayList<String>()
        var minute = start
        // Adds a start every duration minutes while a whole session still fits before the end. For
        // example, 09:00 to 10:30 with duration 30 gives 540, 570 and 600, but not 630, because
        // 630 + 30 passes 630. A zero duration gives no times.
        while (duration > 0 && minute + duration <= end) {
            times.add(minute)
            timeLabels.add("%02d:%02d".format(minute / 60, minute % 60))
            minute += duration
        }
        findViewById<Spinner>(R.id.spDay).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, dayLabels)
        findViewById<Spinner>(R.id.spTime).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, timeLabels)
        findViewById<Button>(R.id.btJoin).setOnClickListener { join() }
    }

    /**
     * Parses "HH:mm" into minutes after midnight, so "09:30" gives 9 * 60 + 30 = 570.
     */
    private fun toMinutes(time: String): Int {
        val parts = time.split(":")
        return parts[0].toInt() * 60 + parts[1].toInt()
    }

    private fun join() {
        val start = Calendar.getInstance()
        start.timeInMillis = days[findViewById<Spinner>(R.id.spDay).selectedItemPosition]
        val minute = times[findViewById<Spinner>(R.id.spTime).selectedItemPosition]
        // Hour and minute are set on that day's midnight. Seconds and milliseconds are already
        // zero from onCreate.
        start.set(Calendar.HOUR_OF_DAY, minute / 60)
        start.set(Calendar.MINUTE, minute % 60)
        val service = AppUtils.getServiceProvider().create(ApiService::class.java)
        service.joinSlot(ApiClient.getToken(this), ApiClient.getUuid(this), cardId.toString(), slotId.toString(),
            (start.timeInMillis / 1000).toString()).enqueue(object : Callback<ResultResponse> {
            override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
                // Prefers the server's own code from the body. Without a body, the HTTP status is
                // passed on instead.
                showStatus(response.body()?.code ?: response.code())
            }

            override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
                // -1 marks that the server could not be reached.
                showStatus(-1)
            }
        })
    }

    private fun showStatus(status: Int) {
        val statusIntent = Intent(this, BookingJoinStatusActivity::class.java)
        statusIntent.putExtra("status", status)
        startActivity(statusIntent)
        finish()
    }
}
