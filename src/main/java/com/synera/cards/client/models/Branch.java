/*
 * Plain data holder for one store; its fields are set directly, with no checks.
 */
package com.synera.cards.client.models;

/**
 * One store of a card: its id on the store map, name, address and location.
 */
public class Branch {
    public String id;
    public String name;
    public String address;
    public double lat;
    public double lon;
}
