/*
 * A plain holder of a server error: its code, an id and the message.
 */
package com.synera.cards.client.models;

public class ResultResponse {
    public int code;
    public String id;
    public String msg;
}
