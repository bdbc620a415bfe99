package com.clarkparsia.common.collect;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An append-only list indexed by longs, which can hold more than <code>Integer.MAX_VALUE</code> elements.
 * Elements are kept in blocks of fixed size, so growing never copies the elements already held. Adding is
 * synchronized; reading takes no lock and sees every element added before the size it read.
 *
 * @param <T> the type of the elements, null included
 */
public final class BigArrayList<T> implements Iterable<T> {

	private static final int BLOCK_BITS = 16;

	private static final int BLOCK_SIZE = 1 << BLOCK_BITS;

	private static final int BLOCK_MASK = BLOCK_SIZE - 1;

	private final List<Object[]> mBlocks = new CopyOnWriteArrayList<Object[]>();

	private volatile long mSize = 0;

	/**
	 * Appends an element.
	 *
	 * @param theElem the element
	 */
	public synchronized void add(final T theElem) {
		final int aOffset = (int) (mSize & BLOCK_MASK);

		if (aOffset == 0) {
			mBlocks.add(new Object[BLOCK_SIZE]);
		}

		mBlocks.get(mBlocks.size() - 1)[aOffset] = theElem;

		mSize++;
	}

	/**
	 * Returns the element at the index.
	 *
	 * @param theIndex the index
	 * @return the element
	 * @throws IndexOutOfBoundsException if the index is negative or not less than the size
	 */
	@SuppressWarnings("unchecked")
	public T get(final long theIndex) {
		if (theIndex < 0 || theIndex >= mSize) {
			throw new IndexOutOfBoundsException("Index: " + theIndex + ", size: " + mSize);
		}

		return (T) mBlocks.get((int) (theIndex >>> BLOCK_BITS))[(int) (theIndex & BLOCK_MASK)];
	}

	/**
	 * Returns the number of elements.
	 */
	public long size() {
		return mSize;
	}

	/**
	 * Returns an iterator over the elements in order. Elements added during the iteration are included.
	 */
	@Override
	public Iterator<T> iterator() {
		return new AbstractIterator<T>() {
			private long mIndex = 0;

			@Override
			protected T computeNext() {
				if (mIndex >= size()) {
					return endOfData();
				}

				return get(mIndex++);
			}
		};
	}
}
