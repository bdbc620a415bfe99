/*
 * Points at a key range and a value range inside one byte array through public offsets and
 * lengths. ArrayCompactPage reuses a single instance for a whole page scan and re-points its
 * fields at each entry rather than allocating new objects. The cursor reads the array in place, so
 * its data is valid only while the array keeps those bytes. key() and value() return copies unless
 * a range covers the whole array.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;
import com.clarkparsia.stardog.dht.HashUtil;

import java.util.Arrays;

class Entry implements EntryCursor {
    public byte[] data;

    public int keyOffset;
    public int keyLength;

    public int valueOffset;
    public int valueLength;

    /**
     * Both ranges start empty at offset 0 until a caller sets them.
     */
    public Entry(byte[] data) {
        this.data = data;
        keyOffset = 0;
        keyLength = 0;
        valueOffset = 0;
        valueLength = 0;
    }

    private byte[] copyRange(byte[] array, int offset, int length) {
        // The array itself is returned when the range covers all of it; otherwise offset 4 with
        // length 2 copies bytes 4 and 5.
        return (offset == 0 && length == array.length) ? array : Arrays.copyOfRange(array, offset, offset + length);
    }

    @Override
    public byte[] key() {
        return copyRange(data, keyOffset, keyLength);
    }

    @Override
    public byte[] value() {
        return copyRange(data, valueOffset, valueLength);
    }


    @Override
    public int entryLength() {
        // The one-byte length header that pages store is not counted here.
        return keyLength + valueLength;
    }

    @Override
    public int keyLength() {
        return keyLength;
    }

    @Override
    public int valueLength() {
        return valueLength;
    }

    @Override
    public boolean keyEquals(byte[] other) {
        // The length test comes first, so rangeEquals only compares ranges of equal size.
        return keyLength == other.length && HashUtil.rangeEquals(data, keyOffset, other, 0, keyLength);
    }

    @Override
    public boolean valueEquals(byte[] other) {
        return valueLength == other.length && HashUtil.rangeEquals(data, valueOffset, other, 0, valueLength);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('[');
        // The ranges are formatted in place, not through key() and value(), so no copies are made.
        b.append(HashUtil.toString(data, keyOffset, keyLength));
        b.append("->");
        b.append(HashUtil.toString(data, valueOffset, valueLength));
        b.append(']');
        return b.toString();
    }
}
