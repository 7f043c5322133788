/*
 * Retrofit callback that fills the slot screen's list with the answer's slots. When the body or
 * its data is missing it falls back to an empty list, so an error answer clears the list. A
 * network failure only shows a toast.
 */
package com.synera.cards.client

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BookingSlotAdapter
import app.support.AppUtils
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.shwepalin.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the card's slots in the slot list screen.
 */
class BookingSlotCallback(private val activity: BookingSlotActivity) : Callback<BookingSlotResponse> {

    override fun onResponse(call: Call<BookingSlotResponse>, response: Response<BookingSlotResponse>) {
        val slots = response.body()?.data ?: emptyList()
        val list: RecyclerView = activity.findViewById(R.id.rvSlot)
        // A fresh layout manager is set on every answer.
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = BookingSlotAdapter(slots, activity)
    }

    override fun onFailure(call: Call<BookingSlotResponse>, t: Throwable) {
        AppUtils.showToast(activity.getString(R.string.MSG_NETWORK_ERROR), activity)
    }
}
