package com.clarkparsia.stardog.index;

/**
 * <p>An immutable pair of longs.</p>
 */
public final class LongPair {

	public final long x;

	public final long y;

	public LongPair(final long theX, final long theY) {
		x = theX;
		y = theY;
	}
}
