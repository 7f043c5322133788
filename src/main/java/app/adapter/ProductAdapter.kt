/*
 * Binds paged Order items into tiles that show name and formatted price, and sends click and long
 * click to the listener. ProductDiff tells the paged list which items are the same product (by
 * credit_product_id) and when a tile must be redrawn (name, price or currency changed);
 * OrderAdapter uses it too. The layout is read only when a holder is created.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.support.AppUtils
import com.synera.cards.client.models.Order
import com.synera.cards.shwepalin.R

/**
 * Product tiles of the shop home. Rows use item_orders_ng unless another item layout is set.
 */
class ProductAdapter(
    private val context: Context?,
    private val listener: OrderClickListener
) : PagedListAdapter<Order, ProductAdapter.ProductViewHolder>(ProductDiff) {

    private var itemLayout = R.layout.item_orders_ng

    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.product_name)
        val price: TextView = view.findViewById(R.id.product_price)
    }

    object ProductDiff : DiffUtil.ItemCallback<Order>() {
        override fun areItemsTheSame(oldItem: Order, newItem: Order) =
            oldItem.credit_product_id == newItem.credit_product_id

        override fun areContentsTheSame(oldItem: Order, newItem: Order) =
            oldItem.product_name == newItem.product_name && oldItem.product_price == newItem.product_price
                    && oldItem.currency == newItem.currency
    }

    /**
     * Affects only holders created after the call; existing holders keep the old layout, so call
     * it before the list starts creating rows.
     */
    fun setItemLayout(layout: Int) {
        itemLayout = layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        return ProductViewHolder(LayoutInflater.from(parent.context).inflate(itemLayout, parent, false))
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val order = getItem(position) ?: return
        holder.name.text = order.product_name
        holder.price.text = AppUtils.formatPrice(context, order.product_price, order.currency)
        holder.itemView.setOnClickListener { listener.onOrderClick(order) }
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so no ordinary click follows it.
            listener.onOrderLongClick(order)
            true
        }
    }
}
