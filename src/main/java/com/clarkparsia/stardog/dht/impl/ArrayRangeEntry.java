/*
 * Presents a key and a value as ranges of one shared byte array, using the offsets and lengths
 * inherited from RangeEntry that the page iterator sets for each entry. Retargeting data moves the
 * view to another page.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.HashUtil;

import java.util.Arrays;

class ArrayRangeEntry extends RangeEntry {
    public byte[] data;

    public ArrayRangeEntry(final byte[] entry) {
        data = entry;
    }

    private byte[] copyRange(byte[] array, int offset, int length) {
        // The whole array itself is returned only when the range covers all of it; otherwise the
        // range is copied, so offset 9 with length 3 copies bytes 9 to 11.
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
    public boolean keyEquals(byte[] other) {
        // Lengths are compared first, so rangeEquals only ever compares ranges of equal length.
        return keyLength == other.length && HashUtil.rangeEquals(data, keyOffset, other, 0, keyLength);
    }

    @Override
    public boolean valueEquals(byte[] other) {
        return valueLength == other.length && HashUtil.rangeEquals(data, valueOffset, other, 0, valueLength);
    }
}
