/*
 * Callback through which a product list reports taps on a buy button and on a row.
 */
package app.listener;

import com.synera.cards.client.models.Order;

/**
 * Clicks on a product row: its buy button, or the row itself.
 */
public interface OrderClickListener {
    void onBuyClick(Order order);

    void onItemClick(Order order);
}
