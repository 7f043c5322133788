/*
 * Lets cart rows add, remove or decrease items by id, report an over-maximum error, read the
 * chosen payment method, shipment method and currency, and read or set the order's note; the
 * screen is also told when checkout finishes and when the cart is cleared.
 */
package app.cart;

import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;

/**
 * The cart screen as its rows see it: they change the cart through it and read the order's note.
 */
public interface CartView {
    void onCheckoutDone();

    void onCartCleared();

    void addItem(String itemID, int qty);

    void deleteItem(String itemID);

    void minItem(String itemID);

    void showMaxItemError(String maxError);

    PaymentMethod getPaymentMethod();

    ShipmentMethod getShipmentMethod();

    String getCurrency();

    void setNote(String note);

    String getNote();
}
