package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.disk.store.compression.DataCompressor;
import com.clarkparsia.stardog.io.PageManager;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Streams the values stored in a run of consecutive pages, from the first page id through the last
 * one (both included), in the order they were written. Each page is decompressed lazily when the
 * iteration reaches it; pages without values are skipped.
 */
class UnsortedPageIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {

	private final PageManager mPageManager;

	private final DataCompressor<T> mCompressor;

	private final long mLastPageId;

	/**
	 * Id of the next page to read.
	 */
	private long mNextPageId;

	/**
	 * Values of the page being read.
	 */
	private PeekingIterator<T> mPageValues = Iterators.peekingIterator(Iterators.<T>emptyIterator());

	UnsortedPageIterator(final PageManager thePageManager, final DataCompressor<T> theCompressor,
	                     final long theFirstPageId, final long theLastPageId) {
		mPageManager = thePageManager;
		mCompressor = theCompressor;
		mNextPageId = theFirstPageId;
		mLastPageId = theLastPageId;
	}

	/**
	 * Moves to the next page holding values once the current page is drained.
	 */
	private void advance() {
		while (!mPageValues.hasNext() && mNextPageId <= mLastPageId) {
			try {
				mPageValues = mCompressor.decompressLazy(mPageManager.getPage(mNextPageId++).read());
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public boolean hasNext() {
		advance();
		return mPageValues.hasNext();
	}

	@Override
	public T peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mPageValues.peek();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mPageValues.next();
	}
}
