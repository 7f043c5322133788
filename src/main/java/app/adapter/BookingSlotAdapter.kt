/*
 * Lists bookable slots, each row showing the activity name and an image loaded from
 * ApiConfig.imageBaseUrl plus the slot's image path. Every row has two buttons: detail opens
 * BookingDetailActivity and join opens BookingManagingActivity. Both go through fillIntent, so
 * both screens receive the same extras. Both are started from the adapter's context rather than
 * the clicked view's.
 */
package app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.support.ApiConfig
import app.support.ImageLoader
import com.synera.cards.client.BookingDetailActivity
import com.synera.cards.client.BookingManagingActivity
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.shwepalin.R

class BookingSlotAdapter(
    private val slots: List<BookingSlotResponse.DataModel>,
    private val context: Context
) : RecyclerView.Adapter<BookingSlotAdapter.BookingSlotViewHolder>() {

    class BookingSlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val slotImage: ImageView = view.findViewById(R.id.imageSlot)
        val slotName: TextView = view.findViewById(R.id.tvSlotName)
        val joinButton: TextView = view.findViewById(R.id.btSlotJoin)
        val detailButton: TextView = view.findViewById(R.id.btSlotDetail)
    }

    /**
     * One loader, built from the adapter's context when the adapter is created, serves every row.
     */
    private var imageLoader: ImageLoader = ImageLoader(context)

    override fun getItemCount(): Int {
        return slots.count()
    }

    override fun onBindViewHolder(
        holder: BookingSlotViewHolder,
        position: Int
    ) {
        val slot = slots[position]
        holder.slotName.text = slot.activity_name
        // Each bind requests this slot's image into the reused ImageView.
        imageLoader.load(
            ApiConfig.imageBaseUrl + slot.image,
            holder.slotImage,
            null,
            0,
            0
        )
        // Listeners are set again on every bind, so a recycled row's buttons act on the slot now
        // at this position, not the one it showed before.
        holder.detailButton.setOnClickListener { openDetail(slot, it) }
        holder.joinButton.setOnClickListener { openManaging(slot, it) }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BookingSlotViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_booking_slot,
            parent,
            false
        )
        return BookingSlotViewHolder(itemView)
    }
    /**
     * The clicked view v is not used; only the slot decides the extras.
     */
    private fun openManaging(
        slot: BookingSlotResponse.DataModel,
        v: View?
    ) {
        val intent = Intent(context, BookingManagingActivity::class.java)
        fillIntent(intent, slot)
        context.startActivity(intent)
    }

    private fun openDetail(
        slot: BookingSlotResponse.DataModel,
        v: View?
    ) {
        val intent = Intent(context, BookingDetailActivity::class.java)
        fillIntent(intent, slot)
        context.startActivity(intent)
    }

    /**
     * Writes eight extras shared by both slot screens, converting card id, slot id and duration
     * with toInt(). Weekdays go in as the slot holds them, whereas BookingClickListener parses its
     * weekdays first under the same key.
     */
    fun fillIntent(
        intent: Intent,
        slot: BookingSlotResponse.DataModel
    ) {
        intent.putExtra("ARG_ACTIVITY_NAME", slot.activity_name)
        intent.putExtra("ARG_CARD_ID", slot.card_id.toInt())
        intent.putExtra("ARG_SLOT_ID", slot.slot_id.toInt())
        intent.putExtra("ARG_START_TIME", slot.start_time)
        intent.putExtra("ARG_END_TIME", slot.end_time)
        intent.putExtra("ARG_DURATION", slot.duration.toInt())
        intent.putExtra("ARG_ARRAY_INT_DAY", slot.weekdays)
        intent.putExtra("ARG_FULL_PATH_IMAGE", ApiConfig.imageBaseUrl + slot.image)
    }
}
