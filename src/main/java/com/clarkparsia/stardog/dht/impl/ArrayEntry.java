/*
 * Pairs a key and a value held as two separate whole arrays. key() and value() return the held
 * arrays themselves, so changing them changes the entry. Equality uses Arrays.equals on whole
 * arrays, and every length comes from the array lengths.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;

import java.util.Arrays;

/**
 * <p>
 * Direct key-value byte[] pair.
 * </p>
 */
class ArrayEntry implements EntryCursor {
    public byte[] keyBytes;
    public byte[] valueBytes;

    public ArrayEntry(byte[] k, byte[] v) {
        keyBytes = k;
        valueBytes = v;
    }

    @Override
    public byte[] key() {
        return keyBytes;
    }

    @Override
    public byte[] value() {
        return valueBytes;
    }

    @Override
    public boolean keyEquals(byte[] other) {
        return Arrays.equals(key(), other);
    }

    @Override
    public boolean valueEquals(byte[] other) {
        return Arrays.equals(value(), other);
    }

    @Override
    public int entryLength() {
        // Counts key and value bytes only; CompactPage.entrySize adds the one length byte that a
        // page stores in front.
        return keyBytes.length + valueBytes.length;
    }

    @Override
    public int keyLength() {
        return keyBytes.length;
    }

    @Override
    public int valueLength() {
        return valueBytes.length;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('[');
        b.append(Arrays.toString(key()));
        b.append("->");
        b.append(Arrays.toString(value()));
        b.append(']');
        return b.toString();
    }
}
