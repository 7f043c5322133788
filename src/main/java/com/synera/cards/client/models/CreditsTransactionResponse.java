/*
 * Holds one credit's answer; amount is a boxed Double, so it may be null, while transactions
 * starts as an empty list.
 */
package com.synera.cards.client.models;

import java.util.ArrayList;

/**
 * One credit's amount and transactions, newest first. On failure, code and msg say why (252: not
 * a member of the card).
 */
public class CreditsTransactionResponse {
    public boolean status;
    public int code;
    public String msg;
    public Double amount;
    public ArrayList<CreditTransaction> transactions = new ArrayList<>();
}
