package com.clarkparsia.stardog.util.io;

import com.google.common.io.ByteArrayDataOutput;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>
 * A variable-length byte data output.
 * </p>
 * 
 * @see ByteArrayDataOutput
 * 
 *
 */
public class ByteOutput implements ByteArrayDataOutput {
    /** The raw bytes output so far. Only the bytes up to index {@code length} are valid. */
    public byte[] data;

    /** The number of valid bytes in the data array. */
    public int length;

    /**
     * Construct a {@link ByteOutput} object, allocating a new data array with the given initial size.
     * 
     * @param length The initial size of the data array.
     */
    public ByteOutput(final int length) {
        // This starts empty, with room for length bytes.
        this(new byte[length], 0);
    }

    /**
     * Construct a {@link ByteOutput} object, assuming that all bytes in the array are valid.
     * 
     * @param data The data array to wrap.
     */
    public ByteOutput(final byte[] data) {
        // All bytes count as written, so the next write appends after them and grows the array.
        this(data, data.length);
    }

    /**
     * Construct a {@link ByteOutput} object.
     * 
     * @param data The initial data array.
     * @param length The number of bytes that are valid in the data array.
     */
    public ByteOutput(final byte[] data, final int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * Get a copy of the valid bytes written to this stream.
     * 
     * @return The valid bytes written so far.
     */
    public byte[] toByteArray() {
        // A trimmed copy; later writes do not change it.
        return Arrays.copyOf(data, length);
    }

    /**
     * Reset the stream to start back at the beginning.
     */
    public void reset() {
        // The array is kept and later writes overwrite the old bytes.
        length = 0;
    }

    /**
     * Ensure that the data array can hold at least {@code capacity} bytes.
     * 
     * @param capacity The required total capacity.
     */
    void ensureCapacity(final int capacity) {
        if (capacity > data.length) {
            // Grows to double the size or exactly the required capacity, whichever is larger. A
            // 10-byte array needing 25 grows to 25, and needing 12 grows to 20. A zero-length
            // array grows to the required capacity, since 0 << 1 is 0.
            final int newCapacity = Math.max(data.length << 1, capacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }

    @Override
    public void write(final int b) {
        ensureCapacity(length + 1);
        // Only the low 8 bits of b are kept.
        data[length++] = (byte) b;
    }

    @Override
    public void write(final byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        ensureCapacity(length + len);
        // arraycopy throws on a bad off or len before length advances.
        System.arraycopy(b, off, data, length, len);
        length += len;
    }

    @Override
    public final void writeBoolean(final boolean v) {
        writeByte(v ? 1 : 0);
    }

    @Override
    public final void writeByte(final int v) {
        ensureCapacity(length + 1);
        data[length++] = (byte) v;
    }

    @Override
    public final void writeShort(final int v) {
        ensureCapacity(length + 2);
        // Big-endian as in DataOutput: 0x1234 is written as 12 34.
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    @Override
    public final void writeChar(final int v) {
        ensureCapacity(length + 2);
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    @Override
    public final void writeInt(final int v) {
        ensureCapacity(length + 4);
        // Big-endian: writeInt(1) is written as 00 00 00 01.
        data[length++] = (byte) ((v >>> 24) & 0xFF);
        data[length++] = (byte) ((v >>> 16) & 0xFF);
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    @Override
    public final void writeLong(final long v) {
        ensureCapacity(length + 8);
        data[length++] = (byte) ((v >>> 56) & 0xFF);
        data[length++] = (byte) ((v >>> 48) & 0xFF);
        data[length++] = (byte) ((v >>> 40) & 0xFF);
        data[length++] = (byte) ((v >>> 32) & 0xFF);
        data[length++] = (byte) ((v >>> 24) & 0xFF);
        data[length++] = (byte) ((v >>> 16) & 0xFF);
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    @Override
    public final void writeFloat(final float v) {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public final void writeDouble(final double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public final void writeBytes(final String s) {
        final int len = s.length();
        ensureCapacity(length + len);
        for (int i = 0; i < len; i++)
            data[length++] = (byte) s.charAt(i);
    }

    @Override
    public final void writeChars(final String s) {
        final int len = s.length();
        // Each char takes two bytes, high byte first.
        ensureCapacity(length + 2 * len);
        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);
            data[length++] = (byte) ((ch >>> 8) & 0xFF);
            data[length++] = (byte) ((ch >>> 0) & 0xFF);
        }
    }

    @Override
    public final void writeUTF(final String s) {
        try {
            // StringIO writes into this output. Its IOException is wrapped because
            // ByteArrayDataOutput methods declare none.
            StringIO.INSTANCE.write(s, this);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
