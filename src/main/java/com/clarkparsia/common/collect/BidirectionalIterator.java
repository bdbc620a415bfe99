package com.clarkparsia.common.collect;

import java.util.Iterator;

/**
 * An iterator which can also move backwards.
 *
 * @param <T> the type of the elements
 */
public interface BidirectionalIterator<T> extends Iterator<T> {

	/**
	 * Returns whether there is an element before the current position.
	 */
	public boolean hasPrevious();

	/**
	 * Moves back one position and returns the element there.
	 *
	 * @throws java.util.NoSuchElementException if there is no previous element
	 */
	public T previous();
}
