package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.util.SkippingIterators;

import java.util.Comparator;

/**
 * Tertiary index for aggregate index data.
 */
public class AggregateTertiaryIndex implements Copyable<AggregateTertiaryIndex>, MutableNaryIndex<Quad>, TertiaryIndex {

	/**
	 * Invariant kept by AggregateIndexData: mAdds holds only quads absent from the base, and
	 * mRemoves holds only quads present in the base.
	 */
	protected final TertiaryIndex mBaseIndex;
	protected final Comparator<Quad> mComparator;
	protected IndexedCollection<Quad> mAdds;
	protected IndexedCollection<Quad> mRemoves;

	/**
	 * Leaves both differential collections null, so any method that reads them cannot be used on
	 * such an instance.
	 */
	protected AggregateTertiaryIndex(final TertiaryIndex index) {
		this(index, null, null);
	}

	/**
	 * Creates a new {@code AggregateTertiaryIndex} from an underlying {@link TertiaryIndex} instance and the
	 * {@link IndexedCollection}s containing the differential information.
	 *
	 * @param base an underlying base {@link TertiaryIndex}
	 * @param adds the collection of differential index mutations
	 * @param removes the collection removed from the original index
	 */
	protected AggregateTertiaryIndex(final TertiaryIndex base, final IndexedCollection<Quad> adds, final IndexedCollection<Quad> removes) {
		mBaseIndex = base;
		mComparator = base.comparator();
		mAdds = adds;
		mRemoves = removes;
	}

	/**
	 * Creates a copy of the given {@link AggregateTertiaryIndex}.
	 *
	 * @param index the index to copy
	 */
	private AggregateTertiaryIndex(final AggregateTertiaryIndex index) {
		// The base index is shared between copies. The differential collections are copied so that
		// changes to the copy do not reach this instance.
		mBaseIndex = index.mBaseIndex;
		mComparator = index.mComparator;
		mAdds = index.mAdds.copy();
		mRemoves = index.mRemoves.copy();
	}

	@Override
	public AggregateTertiaryIndex copy() {
		return new AggregateTertiaryIndex(this);
	}

	@Override
	public void dispose() {
		if (mAdds instanceof Disposable) {
			((Disposable)mAdds).dispose();
		}

		if (mRemoves instanceof Disposable) {
			((Disposable)mRemoves).dispose();
		}
	}

	protected IndexedCollection<Quad> additions() {
		return mAdds;
	}

	protected IndexedCollection<Quad> removals() {
		return mRemoves;
	}

	@Override
	public void clear() throws IndexException {
		mAdds.clear();
		mRemoves.clear();
	}

	@Override
	public void persist() throws IndexException {
		mAdds.persist();
		mRemoves.persist();
	}

	@Override
	public Comparator<Quad> comparator() {
		return mComparator;
	}

	@Override
	public boolean contains(final Quad quad) {
		try {
			// A quad in the additions is present regardless of the base. A quad in the removals
			// hides the base entry.
			return additions().contains(quad) ||
			       (!removals().contains(quad) && mBaseIndex.contains(quad));
		} catch (IndexException e) {
			// A lookup failure is passed on to the caller rather than reported as absence.
			throw new RuntimeException(e);
		}
	}
	
	private SkippingIterator<Quad> mergeIterators(final SkippingIterator<Quad> base, final SkippingIterator<Quad> adds) {
		// Base entries found in the removals are skipped, and the result is then merged with the
		// additions in index order.
		return SkippingIterators.union(SkippingIterators.filter(base, removals()), adds);
	}

	@Override
	public SkippingIterator<Quad> iterator() {
		return mergeIterators(mBaseIndex.iterator(), additions().iterator());
	}

	@Override
	public SkippingIterator<Quad> iterator(final Quad start) {
		return mergeIterators(mBaseIndex.iterator(start), additions().iterator(start));
	}

	@Override
	public SkippingIterator<Quad> iterator(final Quad start, final Quad end) {
		return mergeIterators(mBaseIndex.iterator(start, end), additions().iterator(start, end));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public long size() {
		// This relies on the invariant above. For example, a base of 100 with 5 adds and 3 removes
		// gives 102.
		return mBaseIndex.size() + additions().size() - removals().size();
	}
}
