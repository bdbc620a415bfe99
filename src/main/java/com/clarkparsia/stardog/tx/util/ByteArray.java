package com.clarkparsia.stardog.tx.util;

import java.util.Arrays;

/**
 * <p>Wraps a byte array so it can be used as a map key: equals and hashCode use the contents of the
 * bytes rather than the identity of the array.</p>
 */
public final class ByteArray {

	/**
	 * The wrapped bytes, not copied, so the caller must not change them while this key is in use.
	 */
	private final byte[] mBytes;

	public ByteArray(final byte[] theBytes) {
		mBytes = theBytes;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}

		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}

		return Arrays.equals(mBytes, ((ByteArray) theObj).mBytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mBytes);
	}
}
