/*
 * A plain holder of a shipping choice; it is Serializable, so it can travel in a Bundle.
 */
package com.synera.cards.client.models;

import java.io.Serializable;

public class ShipmentMethod implements Serializable {
    public int id;
    public String name;
    public String remark;
    public double fee;
}
