/*
 * Holds the binary, unary and context count arrays given to its constructor and returns those same
 * references from its getters, with no copying, sorting or checking here.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.memory.SortedArray;

/**
 * <p>{@link IndexCounts} over the arrays filled by a counter.</p>
 */
final class IndexCountsImpl implements IndexCounts {

	private final SortedArray<Quad> mBinaryCounts;
	private final SortedArray<Triple> mUnaryCounts;
	private final SortedArray<ContextCount> mContextCounts;

	/**
	 * A null argument is stored as is, and the matching getter then returns null, which the
	 * interface reads as a count that was not computed.
	 */
	IndexCountsImpl(final SortedArray<Quad> theBinaryCounts, final SortedArray<Triple> theUnaryCounts,
	                final SortedArray<ContextCount> theContextCounts) {
		mBinaryCounts = theBinaryCounts;
		mUnaryCounts = theUnaryCounts;
		mContextCounts = theContextCounts;
	}

	@Override
	public SortedArray<Quad> getBinaryCounts() {
		return mBinaryCounts;
	}

	@Override
	public SortedArray<Triple> getUnaryCounts() {
		return mUnaryCounts;
	}

	@Override
	public SortedArray<ContextCount> getContextCounts() {
		return mContextCounts;
	}
}
