/*
 * Entry cursor that locates a key and a value by offset and length within backing storage supplied
 * by subclasses, which also provide the key and value bytes. entryLength is the key length plus
 * the value length, the size measure used in byte counting.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;

import java.util.Arrays;

abstract class RangeEntry implements EntryCursor {
    public int keyOffset, keyLength;
    public int valueOffset, valueLength;

    public RangeEntry() {}

    @Override
    public int keyLength() {
        return keyLength;
    }

    @Override
    public int valueLength() {
        return valueLength;
    }

    @Override
    public int entryLength() {
        return keyLength + valueLength;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(Arrays.toString(key()));
        sb.append("->");
        sb.append(Arrays.toString(value()));
        sb.append(']');
        return sb.toString();
    }
}
