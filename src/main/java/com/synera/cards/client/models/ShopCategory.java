/*
 * A plain holder of a shop category's id and name.
 */
package com.synera.cards.client.models;

public class ShopCategory {
    public String id;
    public String name;
}
