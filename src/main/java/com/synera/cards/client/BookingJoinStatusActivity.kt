/*
 * Shows the outcome of a join attempt as a check or cross image, chosen by the "status" extra. On
 * status 200 it also broadcasts "close_booking_before_success". The booking detail and slot
 * screens finish when they receive that broadcast, as long as their receivers are registered.
 */
package com.synera.cards.client

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import callbacks.BookingStatusClickListener
import app.support.AppUtils
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.shwepalin.R

class BookingJoinStatusActivity : ToolAppActivity() {

    private var status = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_join_status)

        // A missing extra gives -1. That value, like any other non-200 code such as 404, shows the
        // cancel mark.
        status = intent.getIntExtra("status",-1)
        if(status == 200){
            val drawableId: Int = R.drawable.check_mark
            val drawable: Drawable? = ResourcesCompat.getDrawable(resources, drawableId, null)
            val imgStatus: ImageView = findViewById(R.id.imgJoinStatus)
            imgStatus.setImageDrawable(drawable)
            // Sent only on success, after the check mark has been set.
            AppUtils.broadcastAction(this, "close_booking_before_success")
        }else{
            val drawableId: Int = R.drawable.cancel_mark
            val drawable: Drawable? = ResourcesCompat.getDrawable(resources, drawableId, null)
            val imgStatus: ImageView = findViewById(R.id.imgJoinStatus)
            imgStatus.setImageDrawable(drawable)
        }
        val gotItBtn: Button = findViewById(R.id.btGotIt)
        gotItBtn.setOnClickListener(BookingStatusClickListener(this))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes this screen. The superclass still sees every item.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val STATUS_UNSET = 0
    }

}
