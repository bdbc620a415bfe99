/*
 * Presents a key and a value as ranges of a ByteBuffer, using the offsets and lengths inherited
 * from RangeEntry. key() and value() extract byte arrays from the buffer; the equality checks
 * compare the ranges against another array through HashUtil.rangeEquals without extracting them
 * first.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.HashUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

class BufferRangeEntry extends RangeEntry {
    public ByteBuffer bytes;

    public BufferRangeEntry(ByteBuffer bytes) {
        this.bytes = bytes;
    }

    private byte[] copyRange(ByteBuffer array, int offset, int length) {
        try {
            byte[] copy;
            // For an array-backed buffer, range offsets are shifted by arrayOffset into the
            // backing array. The backing array itself is returned only when the range spans all of
            // it and arrayOffset is 0.
            if (array.hasArray()) {
                copy = array.array();
                if (offset != 0 || length != copy.length || array.arrayOffset() != 0) {
                    offset += array.arrayOffset();
                    copy = Arrays.copyOfRange(copy, offset, offset + length);
                }
            } else {
                // Without a backing array the bytes are read by position, which leaves the shared
                // buffer's position at offset + length.
                copy = new byte[length];
                array.position(offset);
                array.get(copy);
            }
            return copy;
        } catch (Exception ex) {
            throw new RuntimeException(ex + " " + offset + " " + length + " " + array.limit());
        }
    }

    @Override
    public byte[] key() {
        return copyRange(bytes, keyOffset, keyLength);
    }

    @Override
    public byte[] value() {
        return copyRange(bytes, valueOffset, valueLength);
    }

    @Override
    public boolean keyEquals(byte[] other) {
        return keyLength == other.length && HashUtil.rangeEquals(bytes, keyOffset, other, 0, keyLength);
    }

    @Override
    public boolean valueEquals(byte[] other) {
        return valueLength == other.length && HashUtil.rangeEquals(bytes, valueOffset, other, 0, valueLength);
    }
}
