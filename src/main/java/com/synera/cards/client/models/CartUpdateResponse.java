package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.List;

/**
 * One order of the account, as the server answers it.
 */
public class CartUpdateResponse implements Serializable {
    public String id;
    public String status_name;
    public float total_price;
    public String currency;
    public List<Order> orders;
}
