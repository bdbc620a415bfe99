package com.clarkparsia.stardog.index;

/**
 * <p>A {@link MutableUnaryIndex} that keeps its entries in an {@link IndexedCollection}. An entry holds a value in X and
 * the number of quads with that value in Y; changes are count deltas merged into the entries.</p>
 */
final class MutableUnaryIndexImpl extends AbstractNaryIndex<Triple> implements MutableUnaryIndex {

	MutableUnaryIndexImpl(final IndexedCollection<Triple> theData, final IndexOrder theOrder) {
		super(theData, theOrder);
	}

	@Override
	public MutableUnaryIndex copy() {
		return new MutableUnaryIndexImpl(mData.copy(), mOrder);
	}

	@Override
	public boolean contains(final long theValue, final long theContext) {
		return count(theValue, theContext) > 0;
	}

	@Override
	public long count(final long theValue, final long theContext) {
		// the comparator ignores Y, so a key with a count of 0 finds the entry
		final Triple aKey = IndexUtils.triple(theValue, 0L, theContext);

		try {
			final Triple aEntry = mData.get(aKey);

			return aEntry == null ? 0L : aEntry.getY();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + aKey, e);
			return 0L;
		}
	}

	@Override
	public boolean apply(final Triple theDelta) throws IndexException {
		return mData.apply(theDelta, IndexUtils.UNARY_ADD_FUNCTION);
	}

	@Override
	public boolean apply(final IndexedCollection<Triple> theDeltas) throws IndexException {
		return mData.apply(theDeltas, IndexUtils.UNARY_ADD_FUNCTION);
	}
}
