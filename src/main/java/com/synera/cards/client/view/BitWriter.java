/*
 * Stores bits in a growing BitSet; size is both the bit count and the index of the next write, and
 * every write or append moves it forward. writeBits adds a value's low bits highest first, append
 * copies another sequence's bits after the current ones, and toByteArray packs everything most
 * significant bit first.
 */
package com.synera.cards.client.view;

import androidx.annotation.NonNull;

import java.util.BitSet;

/**
 * Growable sequence of bits, written most significant bit first.
 */
public final class BitWriter implements Cloneable {
    private BitSet bits;
    private int size;
    
    public BitWriter() {
        bits = new BitSet();
        size = 0;
    }
    
    public void writeBits(int value, int numBits) {
        // numBits runs from 0 to 31, and value must fit in it: value >>> numBits is nonzero when
        // any higher bit is set, such as writing 8 in 3 bits.
        if (numBits < 0 || numBits > 31 || value >>> numBits != 0)
            throw new IllegalArgumentException("Value out of range");
        for (int i = numBits - 1; i >= 0; i--, size++)
            bits.set(size, (value >>> i & 1) != 0);
    }
    
    public void append(@NonNull BitSequence other) {
        BitWriter otherWriter = other.writer;

        int i = 0;
        for(; i < otherWriter.size; i++ ) {
            bits.set(size, otherWriter.bits.get(i));
            size++;
        }
    }

    public int getSize() {
        return size;
    }
    
    
    @Override
    public BitWriter clone() {
        try {
            BitWriter result = (BitWriter)super.clone();
            // super.clone copies the fields shallowly, so the BitSet is cloned to keep later
            // writes to either copy apart.
            result.bits = (BitSet)result.bits.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);  // Never happens
        }
    }
    
    
    public byte[] toByteArray() {
        // A size of 10 needs (10+7)/8 = 2 bytes; bit 9 lands in byte 1 at shift 7-1 = 6, and the
        // last six bits stay zero.
        byte[] result = new byte[(size + 7) / 8];
        for (int i = 0; i < size; i++)
            result[i >>> 3] |= (bits.get(i) ? 1 : 0) << (7 - (i & 7));
        return result;
    }
    
}
