/*
 * Helpers over ByteReader: copying the unread remainder of a reader into an array, sharing one
 * empty in-memory reader, and testing whether the position has reached the length.
 */
package com.clarkparsia.stardog.io;

import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.google.common.primitives.Ints;

import java.io.IOException;

/**
 * <p>Utility methods for {@link ByteReader}s.</p>
 *
 */
public final class ByteReaders {

    private static final ByteReader EMPTY_READER = new MemoryByteReader(new byte[0]);

    private ByteReaders() {}

    public static byte[] toByteArray(final ByteReader reader) throws IOException {
        // The array is sized to the bytes left after the current position; Ints.checkedCast throws
        // IllegalArgumentException when that count exceeds the int range.
        final byte[] bs = new byte[Ints.checkedCast(reader.length() - reader.getPosition())];

        final int read = reader.read(bs);

        assert read == bs.length;

        return bs;
    }

    public static ByteReader empty() {
        return EMPTY_READER;
    }

    public static boolean isConsumed(final ByteReader reader) throws IOException {
        return reader.getPosition() >= reader.length();
    }

}
