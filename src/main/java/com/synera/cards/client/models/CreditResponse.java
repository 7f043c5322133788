/*
 * Holds the answer about a card's credits; credits starts as an empty list rather than null.
 */
package com.synera.cards.client.models;

import java.util.ArrayList;

/**
 * The credits of one card. On failure, code and msg say why (252: not a member of the card).
 */
public class CreditResponse {
    public boolean status;
    public int code;
    public String msg;
    public ArrayList<Credit> credits = new ArrayList<>();
}
