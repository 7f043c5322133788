/*
 * Serializable so it can travel inside CartUpdateResponse; numorder is the value
 * CartUpdateResponse.itemCount adds up.
 */
package com.synera.cards.client.models;

import java.io.Serializable;

/**
 * A shop product, or a line of an order when numorder is set.
 */
public class Order implements Serializable {
    public String credit_product_id;
    public String product_name;
    public String description;
    public float product_price;
    public String currency;
    public String image;
    public int numorder;
    public boolean hasTry;
    public boolean canbuy;
}
