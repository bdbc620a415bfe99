package com.clarkparsia.stardog.index;

import java.util.Iterator;

/**
 * <p>A {@link MutableContextIndex} that keeps the number of quads of each context in an {@link IndexedCollection};
 * changes are count deltas merged into the entries.</p>
 */
final class MutableContextIndexImpl extends AbstractNaryIndex<ContextCount> implements MutableContextIndex {

	MutableContextIndexImpl(final IndexedCollection<ContextCount> theData) {
		super(theData, IndexOrder.C);
	}

	@Override
	public MutableContextIndex copy() {
		return new MutableContextIndexImpl(mData.copy());
	}

	@Override
	public boolean contains(final long theContext) {
		return count(theContext) > 0;
	}

	@Override
	public long count(final long theContext) {
		// the comparator ignores the count, so a key with a count of 0 finds the entry
		final ContextCount aKey = IndexUtils.contextCount(0L, theContext);

		try {
			final ContextCount aEntry = mData.get(aKey);

			return aEntry == null ? 0L : aEntry.getCount();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + aKey, e);
			return 0L;
		}
	}

	/**
	 * Returns the context of the only entry, or -2 when the index holds no context or more than one.
	 */
	@Override
	public long getSingleContext() {
		if (mData.size() == 1) {
			Iterator<ContextCount> aIter = mData.iterator();
			if (aIter.hasNext()) {
				return aIter.next().getContext();
			}
		}

		return -2L;
	}

	@Override
	public boolean apply(final ContextCount theDelta) throws IndexException {
		return mData.apply(theDelta, IndexUtils.CONTEXT_ADD_FUNCTION);
	}

	@Override
	public boolean apply(final IndexedCollection<ContextCount> theDeltas) throws IndexException {
		return mData.apply(theDeltas, IndexUtils.CONTEXT_ADD_FUNCTION);
	}
}
