/*
 * Presents a binary index as a read-only base index plus a separate collection of count deltas.
 * Reads merge the two: count adds the delta's Z to the base count, and the iterators union both
 * sources. Writes, clear, persist and dispose touch only the delta collection. A copy shares the
 * base index and copies the delta collection.
 */
package com.clarkparsia.stardog.index;

import static com.clarkparsia.stardog.index.IndexUtils.BINARY_ADD_FUNCTION;
import static com.clarkparsia.stardog.index.IndexUtils.quad;
import static com.clarkparsia.stardog.index.IndexUtils.triple;
import static com.clarkparsia.stardog.util.SkippingIterators.filter;
import static com.clarkparsia.stardog.util.SkippingIterators.union;

import com.google.common.base.Predicates;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of a {@link MutableBinaryIndex} that uses a {@link BinaryIndex} to serve as the persistent storage
 * structure of the index.  Additions and removes are stored in a separate {@link IndexedCollection}.
 * </p>
 *
 */
public class AggregateBinaryIndex implements MutableBinaryIndex {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateBinaryIndex.class);

	/**
	 * Base index of data
	 */
	protected final BinaryIndex mBaseIndex;

	/**
	 * The collection which stores the updates for the index.
	 */
	protected IndexedCollection<Quad> mUpdates;

	/**
	 * Derived from the base index's order, so both sources sort their quads the same way.
	 */
	protected final Comparator<Quad> mComparator;

	protected AggregateBinaryIndex(final BinaryIndex theIndex, final IndexedCollection<Quad> theUpdates) {
		mBaseIndex = theIndex;
		mComparator = IndexComparators.Quads.get(mBaseIndex.order());
		mUpdates = theUpdates;
	}

	protected AggregateBinaryIndex(final AggregateBinaryIndex theIndex) {
		mBaseIndex = theIndex.mBaseIndex;
		mComparator = theIndex.mComparator;
		// The base index is shared; only the updates collection is copied for the new instance.
		mUpdates = theIndex.mUpdates.copy();
	}

	@Override
	public AggregateBinaryIndex copy() {
		return new AggregateBinaryIndex(this);
	}

	@Override
	public void clear() throws IndexException {
		mUpdates.clear();
	}

	@Override
	public void persist() throws IndexException {
		mUpdates.persist();
	}

	@Override
	public void dispose() {
		if (mUpdates instanceof Disposable) {
			((Disposable) mUpdates).dispose();
		}
	}

	protected IndexedCollection<Quad> updates() {
		return mUpdates;
	}

	@Override
	public Comparator<Quad> comparator() {
		return mComparator;
	}

	@Override
	public boolean contains(Triple thePair) {
		return count(thePair) > 0;
	}

	@Override
	public boolean contains(Quad theQuad) {
		// The quad's Z is not part of the lookup key.
		return count(triple(theQuad.getX(), theQuad.getY(), theQuad.getContext())) > 0;
	}

	@Override
	public long count(final Triple thePair) {
		// Z is set to 0 because the lookup key is X, Y and context; the Z of a found update holds
		// the delta. For example, a base count of 5 and an update with Z of -2 give 3.
		Quad q = quad(thePair.getX(), thePair.getY(), 0, thePair.getContext());

		try {
			final Quad num = updates().get(q);
			final long base = mBaseIndex.count(thePair);

			return num == null ? base : base + num.getZ();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + q, e);
		}

		// When the query fails, the failure is logged and 0 is returned, so contains reports
		// false.
		return 0;
	}

	private SkippingIterator<Quad> mergeIterators(final SkippingIterator<Quad> iter1, final SkippingIterator<Quad> iter2) {
		// Entries with the same key from both sources are merged by BINARY_ADD_FUNCTION, and any
		// merge result that is null is dropped.
		return filter(union(iter1, iter2, BINARY_ADD_FUNCTION), Predicates.<Quad>notNull());
	}
	@Override
	public SkippingIterator<Quad> iterator() {
		return mergeIterators(mBaseIndex.iterator(), updates().iterator());
	}

	@Override
	public SkippingIterator<Quad> iterator(Quad theQuad) {
		return mergeIterators(mBaseIndex.iterator(theQuad),
							  updates().iterator(theQuad));
	}

	@Override
	public SkippingIterator<Quad> iterator(Quad theStart, Quad theEnd) {
		return mergeIterators(mBaseIndex.iterator(theStart, theEnd),
							  updates().iterator(theStart, theEnd));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public long size() {
		return mBaseIndex.size() + updates().size();
	}

	@Override
	public boolean apply(Quad theData) throws IndexException {
		// Only the updates collection changes; the new quad is merged into any existing entry by
		// BINARY_ADD_FUNCTION.
		return mUpdates.apply(theData, BINARY_ADD_FUNCTION);
	}

	@Override
	public boolean apply(IndexedCollection<Quad> theData) throws IndexException {
		return mUpdates.apply(theData, BINARY_ADD_FUNCTION);
	}
}
