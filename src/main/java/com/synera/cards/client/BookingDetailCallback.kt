/*
 * Retrofit callback for one slot request. It hands the body to the detail screen only when the
 * body carries data. An error status or null data is ignored silently, while a network failure
 * shows a toast.
 */
package com.synera.cards.client

import app.support.AppUtils
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.shwepalin.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fills the slot detail screen with the slot's information.
 */
class BookingDetailCallback(private val activity: BookingDetailActivity) : Callback<BookingSlotResponse.SlotOneResponse> {

    override fun onResponse(call: Call<BookingSlotResponse.SlotOneResponse>, response: Response<BookingSlotResponse.SlotOneResponse>) {
        val slot = response.body()
        if (slot?.data != null) {
            activity.showSlotInfo(slot)
        }
    }

    override fun onFailure(call: Call<BookingSlotResponse.SlotOneResponse>, t: Throwable) {
        AppUtils.showToast(activity.getString(R.string.MSG_NETWORK_ERROR), activity)
    }
}
