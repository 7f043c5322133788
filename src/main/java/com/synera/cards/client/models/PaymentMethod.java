/*
 * A plain data holder filled from server answers; it is Serializable, so it can travel in a Bundle
 * or an Intent.
 */
package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.List;

/**
 * A way a shop takes payment. type is "credit", "transfer", "line" or "card"; a transfer's values
 * are its kind, the account's name and id, the QR text and until when (epoch seconds) it is valid.
 */
public class PaymentMethod implements Serializable {
    public int id;
    public String name;
    public String type;
    public String remark;
    public List<String> values;
}
