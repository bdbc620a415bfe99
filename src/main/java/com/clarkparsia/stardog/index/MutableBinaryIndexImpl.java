package com.clarkparsia.stardog.index;

/**
 * <p>A {@link MutableBinaryIndex} that keeps its entries in an {@link IndexedCollection}. An entry holds a pair in X and
 * Y and the number of quads with that pair in Z; changes are count deltas merged into the entries.</p>
 */
final class MutableBinaryIndexImpl extends AbstractNaryIndex<Quad> implements MutableBinaryIndex {

	MutableBinaryIndexImpl(final IndexedCollection<Quad> theData, final IndexOrder theOrder) {
		super(theData, theOrder);
	}

	@Override
	public MutableBinaryIndex copy() {
		return new MutableBinaryIndexImpl(mData.copy(), mOrder);
	}

	@Override
	public boolean contains(final Triple thePair) {
		return count(thePair) > 0;
	}

	@Override
	public long count(final Triple thePair) {
		// the comparator ignores Z, so a key with a count of 0 finds the entry
		final Quad aKey = IndexUtils.quad(thePair.getX(), thePair.getY(), 0L, thePair.getContext());

		try {
			final Quad aEntry = mData.get(aKey);

			return aEntry == null ? 0L : aEntry.getZ();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + aKey, e);
			return 0L;
		}
	}

	@Override
	public boolean apply(final Quad theDelta) throws IndexException {
		return mData.apply(theDelta, IndexUtils.BINARY_ADD_FUNCTION);
	}

	@Override
	public boolean apply(final IndexedCollection<Quad> theDeltas) throws IndexException {
		return mData.apply(theDeltas, IndexUtils.BINARY_ADD_FUNCTION);
	}
}
