package com.clarkparsia.common.collect;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

/**
 * Additional utilities for {@link Iterable iterables} not found in Guava's <code>Iterables</code>.
 */
public final class Iterables2 {

	private Iterables2() {
	}

	/**
	 * Returns a live view of the elements which satisfy the predicate.
	 *
	 * @param theIterable the elements
	 * @param thePredicate the condition
	 * @return the filtered view
	 */
	public static <T> Iterable<T> filter(final Iterable<T> theIterable, final Predicate<? super T> thePredicate) {
		return Iterables.filter(theIterable, thePredicate);
	}
}
