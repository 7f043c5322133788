/*
 * An immutable pair of a status and a message; toString gives, for example, "FAILED: timeout", or
 * only the status when msg is null.
 */
package com.synera.cards.client.models;

/**
 * How the last product request went; msg is the error shown on FAILED.
 */
public class NetworkState {
    public final Status status;
    public final String msg;

    public NetworkState(Status status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return status + (msg != null ? ": " + msg : "");
    }
}
