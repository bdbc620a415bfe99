/*
 * Bit-level helpers: integer log base 2 and the next power of two, printing a byte range,
 * comparing byte ranges from last byte to first, and shifting a ByteBuffer's tail down over a
 * removed range.
 */
package com.clarkparsia.stardog.dht;

import java.nio.ByteBuffer;

public class HashUtil {
	// determine integer log base 2 of the given value
	public static int log2(final int n) {
		// Zero and negative input give 0, the same as log2(1).
		if (n <= 0) {
			return 0;
		}

		// Example: n = 10 has 28 leading zeros, so 31 - 28 = 3.
		return 31 - Integer.numberOfLeadingZeros(n);
	}

	public static int nextPowerOf2(final int value) {
		if (value <= 1) {
			return 1;
		}

		// The + binds tighter than <<, so this is 1 << (log2(value - 1) + 1); value 5 gives
		// log2(4) = 2 and 1 << 3 = 8, and value 8 gives log2(7) = 2, also 8.
		return 1 << log2(value - 1) + 1;
	}

	public static String toString(final byte[] data,final int offset,final int length) {
		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		if (length > 0) {
			sb.append(data[offset]);
			// The bound is clipped to data.length, so a length running past the array prints only
			// the bytes that exist.
			for (int i = offset + 1; i < Math.min(data.length, offset
					+ length); i++) {
				sb.append(", ");
				sb.append(data[i]);
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Unlike the ByteBuffer overload, no bounds check is made here; a zero len returns true.
	 */
	public static boolean rangeEquals(final byte[] l,final int lOffset,final byte[] r,final int rOffset, int len) {
		int lSrcPos = lOffset + len - 1;
		int rSrcPos = rOffset + len - 1;
		while (lSrcPos >= lOffset) {
			if (l[lSrcPos] != r[rSrcPos]) {
				return false;
			}
			lSrcPos--;
			rSrcPos--;
		}

		return true;
	}

	public static boolean rangeEquals(final ByteBuffer l,final int lOffset,final byte[] r,final int rOffset, int len) {
		// A too-short right array yields false instead of an index exception.
		if (r.length < rOffset + len) {
			return false;
		}

		int lSrcPos = lOffset + len - 1;
		int rSrcPos = rOffset + len - 1;
		while (lSrcPos >= lOffset) {
			if (l.get(lSrcPos) != r[rSrcPos]) {
				return false;
			}
			lSrcPos--;
			rSrcPos--;
		}

		return true;
	}

	public static void removeRange(final ByteBuffer buf,final int offset, final int end) {
		buf.position(offset);

		// The slice shares content with buf, so compact on it moves buf's bytes from offset + end
		// up to capacity down to offset; buf's position is left at offset.
		final ByteBuffer cmprs = buf.slice();
		cmprs.position(end).limit(buf.capacity() - offset);
		cmprs.compact();
	}
}
