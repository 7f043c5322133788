/*
 * Wraps a BitWriter, which is reached through the package-private writer field.
 */
package com.synera.cards.client.view;

/**
 * A sequence of bits, held by its writer.
 */
public final class BitSequence {
    final BitWriter writer;

    public BitSequence(BitWriter writer) {
        this.writer = writer;
    }
}
