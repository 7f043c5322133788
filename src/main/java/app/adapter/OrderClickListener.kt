/*
 * Callbacks for a click and a long click on a product tile, each given that tile's order.
 */
package app.adapter

import com.synera.cards.client.models.Order

/**
 * Clicks and long clicks on a ProductAdapter tile.
 */
interface OrderClickListener {
    fun onOrderClick(order: Order)

    fun onOrderLongClick(order: Order)
}
