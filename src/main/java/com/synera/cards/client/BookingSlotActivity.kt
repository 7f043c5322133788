/*
 * Lists the booking slots of one card. onCreate requires a card id extra and requests the slots
 * with an empty string and "0" as the remaining arguments, handing the result to
 * BookingSlotCallback. Each resume registers a receiver for "close_booking_before_success" in the
 * account-authority category that finishes this screen, and onDestroy unregisters it.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import network.ApiService
import app.support.ApiClient
import app.support.AppUtils
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.shwepalin.R

class BookingSlotActivity : ToolAppActivity() {
    private var cardId: String = ""
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_slot)

        // The card id is read as a String extra here, while the detail screen reads its card id as
        // an Int.
        cardId = intent.getStringExtra("ARG_CARD_ID") ?: ""


        // An absent or empty id closes the screen before any request is made.
        if (cardId.isEmpty()) {
            finish()
            return
        }

        val service = AppUtils.getServiceProvider().create(ApiService::class.java)
        val mCall = service.getBookingSlots(ApiClient.getToken(this), ApiClient.getUuid(this),
            cardId, "", "0")
        // The callback holds this activity so it can update the screen when the slots arrive.
        mCall.enqueue(BookingSlotCallback(this))

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // A local copy keeps the null check and the unregister call on the same reference.
        val boundReceiver = receiver
        if (boundReceiver != null) {
            unregisterReceiver(boundReceiver)
            receiver = null
        }
        super.onDestroy()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter: IntentFilter = IntentFilter()
        intentFilter.addAction("close_booking_before_success")
        // Both the action and this category must be present on a broadcast for it to match.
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

    companion object {
        const val NO_FLAG = 0
    }


}
