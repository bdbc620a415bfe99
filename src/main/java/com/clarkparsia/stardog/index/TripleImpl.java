package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

/**
 * <p>
 * A basic implementation of {@link Triple}.
 * </p>
 */
public final class TripleImpl implements Triple {

	private final long xValue;
	private final long yValue;
	private final long contextId;

	private final int hash;

	/**
	 * Create a new triple
	 *
	 * @param x the value of x
	 * @param y the value of y
	 * @param ctx the context
	 */
	public TripleImpl(final long x, final long y, final long ctx) {
		xValue = x;
		yValue = y;

		contextId = ctx;

		// Shifts bind tighter than ^, so this is (ctx >> 1) ^ x ^ (y << 1) over the Longs hashes,
		// and the shifts make swapped values differ. Example: x=1, y=2, ctx=-1 gives 0 ^ 1 ^ 4 =
		// 5, while x=2, y=1 gives 0 ^ 2 ^ 2 = 0.
		hash = Longs.hashCode(contextId) >> 1 ^ Longs.hashCode(xValue) ^ Longs.hashCode(yValue) << 1;
	}

	/**
	 * Create a new triple with no context
	 * @param x the value of x
	 * @param y the value of y
	 */
	public TripleImpl(final long x, final long y) {
		this(x, y, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long getX() {
		return xValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long getY() {
		return yValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long getContext() {
		return contextId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean hasContext() {
		// -1 is the no-context value set by the two-argument constructor.
		return contextId != -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(final Triple o) {
		return IndexComparators.Triples.DEFAULT.compare(this, o);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TripleImpl copy() {
		return new TripleImpl(xValue, yValue, contextId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return hash;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		// Accepts any Triple implementation and compares all three values.
		if (obj instanceof Triple) {
			final Triple other = (Triple)obj;

			return xValue == other.getX() &&
			       yValue == other.getY() &&
			     contextId == other.getContext();
		}

		return false;
	}
	
	@Override
	public String toString() {
		return "[" + Longs.join(", ", new long[] {xValue, yValue, contextId}) + "]";
	}
}
