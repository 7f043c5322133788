/*
 * Binds paged Order items into item_orders rows showing name, description, formatted price and a
 * buy button, and passes taps on the button and on the whole row to the listener. Rows are
 * compared with ProductAdapter's ProductDiff, so a row rebinds only when the product id, name,
 * price or currency changes. tryOnly only narrows when the button is shown.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.support.AppUtils
import com.synera.cards.client.models.Order
import com.synera.cards.shwepalin.R

/**
 * Product rows with a buy button, as found by a shop search. Where the button leads only to the
 * product's try (tryOnly), a product that can only be bought is bought from its detail.
 */
class OrderAdapter @JvmOverloads constructor(
    private val context: Context?,
    private val listener: app.listener.OrderClickListener,
    private val tryOnly: Boolean = false
) : PagedListAdapter<Order, OrderAdapter.OrderViewHolder>(ProductAdapter.ProductDiff) {

    /**
     * Told which of the account's orders was picked.
     */
    interface OrderClickListener {
        fun onOrderClicked(orderId: String)
    }

    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.product_name)
        val description: TextView = view.findViewById(R.id.product_description)
        val price: TextView = view.findViewById(R.id.product_price)
        val buy: Button = view.findViewById(R.id.product_buy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        return OrderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_orders, parent, false))
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        // A paged list can hold null placeholders for items not loaded yet; such a row keeps the
        // text and click handlers from its earlier binding.
        val order = getItem(position) ?: return
        holder.name.text = order.product_name
        holder.description.text = order.description
        holder.price.text = AppUtils.formatPrice(context, order.product_price, order.currency)
        // Only products that can be tried, or bought where the button buys, get the button.
        holder.buy.visibility = if (order.hasTry || (order.canbuy && !tryOnly)) View.VISIBLE else View.GONE
        // Both listeners are set again on every bind, so a recycled holder always reports the
        // order it now shows, even when its button is hidden.
        holder.buy.setOnClickListener { listener.onBuyClick(order) }
        holder.itemView.setOnClickListener { listener.onItemClick(order) }
    }
}
