/*
 * Plain data for one kind of credit on a card: its id, name, unit, amount and whether it can be
 * bought.
 */
package com.synera.cards.client.models;

public class Credit {
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public double amount;
    public boolean canBuy;
}
