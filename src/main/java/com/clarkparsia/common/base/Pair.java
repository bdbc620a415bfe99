package com.clarkparsia.common.base;

import com.google.common.base.Objects;

/**
 * An immutable pair of two values, either of which may be null. Pairs are equal when both of their
 * values are equal.
 *
 * @param <K1> the type of the first value
 * @param <K2> the type of the second value
 */
public final class Pair<K1, K2> {

	public final K1 first;

	public final K2 second;

	private Pair(final K1 theFirst, final K2 theSecond) {
		first = theFirst;
		second = theSecond;
	}

	/**
	 * Creates a new pair.
	 *
	 * @param theFirst the first value
	 * @param theSecond the second value
	 * @return the pair
	 */
	public static <K1, K2> Pair<K1, K2> create(final K1 theFirst, final K2 theSecond) {
		return new Pair<K1, K2>(theFirst, theSecond);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(first, second);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}

		if (!(theObj instanceof Pair)) {
			return false;
		}

		final Pair<?, ?> aPair = (Pair<?, ?>) theObj;

		return Objects.equal(first, aPair.first) && Objects.equal(second, aPair.second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
