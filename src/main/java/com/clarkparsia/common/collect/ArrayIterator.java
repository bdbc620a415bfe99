package com.clarkparsia.common.collect;

import com.google.common.collect.PeekingIterator;

import java.util.NoSuchElementException;

/**
 * A {@link PeekingIterator} over a range of an array. The array is not copied, so changes to the range
 * show in the iteration.
 *
 * @param <T> the type of the elements
 */
public final class ArrayIterator<T> implements PeekingIterator<T> {

	private final T[] mArray;

	private final int mEnd;

	private int mIndex;

	/**
	 * @param theArray the array
	 * @param theStart the index of the first element, inclusive
	 * @param theEnd the index after the last element, exclusive
	 */
	public ArrayIterator(final T[] theArray, final int theStart, final int theEnd) {
		mArray = theArray;
		mIndex = theStart;
		mEnd = theEnd;
	}

	@Override
	public boolean hasNext() {
		return mIndex < mEnd;
	}

	@Override
	public T peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		return mArray[mIndex];
	}

	@Override
	public T next() {
		final T aNext = peek();

		mIndex++;

		return aNext;
	}

	/**
	 * Elements cannot be removed from an array.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
