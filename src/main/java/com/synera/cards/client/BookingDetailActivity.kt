/*
 * Shows one booking slot's details and passes its parameters on to a managing screen. onCreate
 * reads the card, slot, time, duration, image and day extras into fields, requests the slot info
 * with BookingDetailCallback, and wires the join button. startBookingManaging later copies those
 * same fields back out under the same extra keys. Each resume registers a receiver for the
 * "close_booking_before_success" action that finishes this screen, and onDestroy unregisters it,
 * so a success broadcast sent elsewhere closes the screen.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import callbacks.BookingClickListener
import network.ApiService
import app.support.ApiClient
import app.support.ApiConfig
import app.support.AppUtils
import support.ImageLoadTask
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.shwepalin.R

class BookingDetailActivity : ToolAppActivity() {
    /**
     * Non-null only while a receiver is registered: onResume sets it and onDestroy clears it.
     */
    private var receiver: BroadcastReceiver? = null
    private lateinit var context: Context
    private var activityName: String = ""
    private var cardId: Int = -1
    private var slotId: Int = -1
    /**
     * These defaults last only until onCreate. There a missing int extra becomes 0 and a missing
     * string extra becomes empty.
     */
    private var startTime: String = "-1"
    private var endTime: String = "-1"
    private var duration: Int = -1
    private var arrayIntDay: String = ""
    private var fullPathImage: String = ""
    companion object {

        /**
         * Uses the exact keys that onCreate reads, so the managing screen gets the same values
         * this screen received, for example slot 5 stays 5 under "ARG_SLOT_ID".
         */
        fun startBookingManaging(activity: BookingDetailActivity, view: View) {
            val detailIntent = Intent(activity, BookingManagingActivity::class.java)
            detailIntent.putExtra("ARG_ACTIVITY_NAME", activity.activityName)
            detailIntent.putExtra("ARG_CARD_ID", activity.cardId)
            detailIntent.putExtra("ARG_SLOT_ID", activity.slotId)
            detailIntent.putExtra("ARG_START_TIME", activity.startTime)
            detailIntent.putExtra("ARG_END_TIME", activity.endTime)
            detailIntent.putExtra("ARG_DURATION", activity.duration)
            detailIntent.putExtra("ARG_FULL_PATH_IMAGE", activity.fullPathImage)
            detailIntent.putExtra("ARG_ARRAY_INT_DAY", activity.arrayIntDay)
            activity.startActivity(detailIntent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_detail)

        context = this
        val token: String? = ApiClient.getToken(this)
        // Without a stored token the screen closes before it reads extras or starts any request.
        if (token == null) {
            finish()
            return
        }
        activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
        cardId = intent.getIntExtra("ARG_CARD_ID", 0)
        slotId = intent.getIntExtra("ARG_SLOT_ID", 0)
        duration = intent.getIntExtra("ARG_DURATION", 0)
        startTime = intent.getStringExtra("ARG_START_TIME") ?: ""
        endTime = intent.getStringExtra("ARG_END_TIME") ?: ""
        fullPathImage = intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
        arrayIntDay = intent.getStringExtra("ARG_ARRAY_INT_DAY") ?: ""
        val service = AppUtils.getServiceProvider().create(ApiService::class.java)
        // The ids are sent as strings, so card 12 and slot 5 go out as "12" and "5".
        val call = service.getSlotInfo(ApiClient.getToken(this), ApiClient.getUuid(this), cardId.toString(), slotId.toString())
        // The response arrives asynchronously. The callback holds this activity so it can fill the
        // views through showSlotInfo.
        call.enqueue(BookingDetailCallback(this))

        val joinButton: Button = findViewById(R.id.btDetailJoin)
        joinButton.setOnClickListener(BookingClickListener(this, 0))

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The non-null assertions need the theme to provide an action bar. The up arrow they
        // enable is handled in onOptionsItemSelected.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onDestroy() {
        // A local copy lets the null check and the unregister call use the same reference.
        val boundReceiver = receiver
        if (boundReceiver != null) {
            unregisterReceiver(boundReceiver)
            receiver = null
        }
        super.onDestroy()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes this screen directly. Every item, up included, still reaches the superclass
        // handler.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter: IntentFilter = IntentFilter()
        intentFilter.addAction("close_booking_before_success")
        // A broadcast matches only if it carries this category as well as the action. The category
        // text comes from a string resource.
        intentFilter.addCategory(getString(R.string.account_authority))
        // The receiver of an earlier resume goes first; the new one stays while paused.
        receiver?.let { unregisterReceiver(it) }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        registerReceiver(receiver, intentFilter)

    }

    /**
     * Expects a response whose data is non-null, otherwise the first !! throws. The image address
     * is ApiConfig.baseUrl followed directly by the image path, with no separator added between
     * them.
     */
    fun showSlotInfo(response: BookingSlotResponse.SlotOneResponse) {
        val imgActivity: ImageView = findViewById(R.id.imgActivity)
        val loadImage: ImageLoadTask = ImageLoadTask(imgActivity)
        loadImage.execute(ApiConfig.baseUrl + response.data!!.image)

        val tvActivityName: TextView = findViewById(R.id.tvSlotActivityName)
        tvActivityName.setText(response.data!!.activity_name)

        val tvDescription: TextView = findViewById(R.id.tvSlotDetail)
        tvDescription.setText(response.data!!.description)

    }
}
