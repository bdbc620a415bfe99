package com.clarkparsia.common.collect;

import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Additional utilities for {@link Iterator iterators} not found in Guava's <code>Iterators</code>.
 */
public final class Iterators2 {

	private Iterators2() {
	}

	/**
	 * Returns an unmodifiable iterator over the array. The array is not copied.
	 *
	 * @param theArray the array
	 * @return the iterator
	 */
	public static <T> Iterator<T> forArray(final T[] theArray) {
		return Iterators.forArray(theArray);
	}
}
