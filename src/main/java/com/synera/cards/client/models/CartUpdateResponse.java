/*
 * Serializable holder for a cart or order answer, so it can be passed as a whole. Its fields
 * mirror the server's answer. itemCount and toError are the only logic: they derive a count and an
 * error from those fields.
 */
package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.List;

/**
 * The server's answer about a cart or an order: its items (orders), what they cost, and the
 * shop's payment and shipment methods. status is false, with msg, when the server refused.
 */
public class CartUpdateResponse implements Serializable {
    public boolean status;
    public int code;
    public String msg;
    public String id;
    public String status_cart;
    public String status_name;
    public String status_remark;
    public long updated;
    public float total_price;
    public String currency;
    public List<Order> orders;
    public String payment_method;
    public String shipment_method;
    public List<PaymentMethod> paymentMethods;
    public List<ShipmentMethod> shipmentMethods;
    public Double shipment_fee;
    public String noted;
    public String shipment_address;
    public String tracking_number;
    public String tracking_url;

    /** How many items the cart holds. */
    public int itemCount() {
        int count = 0;
        // Adds quantities, not lines: two orders with numorder 2 and 3 give 5. orders must be set
        // before this is called.
        for (Order order : orders) {
            count += order.numorder;
        }
        return count;
    }

    /** The refusal, as the screens show an error. */
    public ResultResponse toError() {
        // Only code and msg are copied; the other fields are not carried over.
        ResultResponse response = new ResultResponse();
        response.code = code;
        response.msg = msg;
        return response;
    }
}
