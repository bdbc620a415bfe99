package com.clarkparsia.stardog.index;

import static com.clarkparsia.stardog.index.IndexUtils.CONTEXT_ADD_FUNCTION;
import static com.clarkparsia.stardog.index.IndexUtils.contextCount;
import static com.clarkparsia.stardog.util.SkippingIterators.filter;
import static com.clarkparsia.stardog.util.SkippingIterators.union;

import com.google.common.base.Predicates;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of a {@link MutableContextIndex} that uses a {@link ContextIndex} to serve as the persistent storage
 * structure of the index.  Additions and removes are stored in a separate {@link IndexedCollection}.
 * </p>
 *
 */
public class AggregateContextIndex implements MutableContextIndex {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateContextIndex.class);

	/**
	 * Base index of data.
	 */
	protected final ContextIndex mBaseIndex;

	/**
	 * The collection which stores the updates for the index.
	 */
	protected IndexedCollection<ContextCount> mUpdates;

	/**
	 * Cached result of getSingleContext(); -3 until computed, -2 for more than one context
	 */
	protected long singleContext;

	protected AggregateContextIndex(final ContextIndex theIndex, final IndexedCollection<ContextCount> theUpdates) {
		mBaseIndex = theIndex;
		mUpdates = theUpdates;
		// -3 marks the single context as not yet computed.
		singleContext = -3L;
	}

	@Override
	public AggregateContextIndex copy() {
		// The base is shared and the updates are copied. The copy starts with an uncomputed single
		// context.
		return new AggregateContextIndex(mBaseIndex, mUpdates.copy());
	}

	@Override
	public void dispose() {
		if (mUpdates instanceof Disposable) {
			((Disposable) mUpdates).dispose();
		}
	}

	protected IndexedCollection<ContextCount> updates() {
		return mUpdates;
	}

	@Override
	public void clear() throws IndexException {
		mUpdates.clear();
		singleContext = -3L;
	}

	@Override
	public void persist() throws IndexException {
		mUpdates.persist();
	}

	@Override
	public Comparator<ContextCount> comparator() {
		return mBaseIndex.comparator();
	}

	@Override
	public boolean contains(ContextCount t) {
		return contains(t.getContext());
	}

	@Override
	public boolean contains(long theContext) {
		return count(theContext) > 0;
	}

	@Override
	public long count(long theContext) {
		// The key has count 0. The stored update count is a delta added to the base count.
		final ContextCount key = contextCount(0, theContext);

		try {
			final ContextCount num = updates().get(key);
			final long base = mBaseIndex.count(theContext);

			return num == null ? base : base + num.getCount();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + key, e);
		}

		return 0;
	}

	private SkippingIterator<ContextCount> mergeIterators(final SkippingIterator<ContextCount> iter1, final SkippingIterator<ContextCount> iter2) {
		return filter(union(iter1, iter2, CONTEXT_ADD_FUNCTION), Predicates.<ContextCount>notNull());
	}

	@Override
	public SkippingIterator<ContextCount> iterator() {
		return mergeIterators(mBaseIndex.iterator(), updates().iterator());
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theCount) {
		return mergeIterators(mBaseIndex.iterator(theCount),
							  updates().iterator(theCount));
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theStart, ContextCount theEnd) {
		return mergeIterators(mBaseIndex.iterator(theStart, theEnd),
							  updates().iterator(theStart, theEnd));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public long size() {
		// A context present in both base and updates is counted in each.
		return mBaseIndex.size() + updates().size();
	}

	@Override
	public boolean apply(ContextCount theData) throws IndexException {
		singleContext = -3L;
		return mUpdates.apply(theData, CONTEXT_ADD_FUNCTION);
	}

	@Override
	public boolean apply(IndexedCollection<ContextCount> theData) throws IndexException {
		singleContext = -3L;
		return mUpdates.apply(theData, CONTEXT_ADD_FUNCTION);
	}

	@Override
	public long getSingleContext() {
		// Computed once and kept until a later apply or clear call resets it.
		if (singleContext == -3L) {
			// An empty base index with exactly one update yields that update's context.
			// Otherwise the base index's single context holds only if the updates are empty or contain
			// exactly one entry with that same context; anything else means multiple contexts.

			IndexedCollection<ContextCount> updates = updates();
			long usize = updates.size();
			// Example: an empty base with one update for context 7 gives 7.
			if (mBaseIndex.size() == 0 && usize == 1) {
				singleContext = updates.iterator().next().getContext();
			}
			else {
				singleContext = mBaseIndex.getSingleContext();
				// -2 from the base already means more than one context.
				if (singleContext != -2L) {
					if (usize != 0 && (usize != 1
							|| updates.iterator().next().getContext() != singleContext)) {
						singleContext = -2L;
					}
				}
			}
		}
		return singleContext;
	}
}
