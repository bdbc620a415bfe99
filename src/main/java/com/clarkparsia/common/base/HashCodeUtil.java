package com.clarkparsia.common.base;

/**
 * Helpers for computing hash codes field by field: start from a seed, then fold in each field with
 * {@link #hash(int, long)}.
 */
public final class HashCodeUtil {

	private static final int PRIME = 37;

	private HashCodeUtil() {
	}

	/**
	 * Folds a long value into a hash code.
	 *
	 * @param theSeed the hash code so far, or a seed for the first field
	 * @param theValue the value
	 * @return the new hash code
	 */
	public static int hash(final int theSeed, final long theValue) {
		return PRIME * theSeed + (int) (theValue ^ (theValue >>> 32));
	}
}
