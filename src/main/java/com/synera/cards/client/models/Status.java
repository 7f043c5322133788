/*
 * The outcome of a product page load, as ProductDataSource reports it.
 */
package com.synera.cards.client.models;

public enum Status {
    SUCCESS,
    FAILED
}
