/*
 * One change to a credit: its title, its amount and its created time value.
 */
package com.synera.cards.client.models;

public class CreditTransaction {
    public String title;
    public double amount;
    public long created;
}
