/*
 * Presents an indexed collection of quads in one order as a mutable tertiary index, passing copies
 * and changes straight to that collection.
 */
package com.clarkparsia.stardog.index;

/**
 * <p>A {@link MutableTertiaryIndex} that keeps its quads in an {@link IndexedCollection}.</p>
 */
final class MutableTertiaryIndexImpl extends AbstractNaryIndex<Quad> implements MutableTertiaryIndex {

	MutableTertiaryIndexImpl(final IndexedCollection<Quad> theData, final IndexOrder theOrder) {
		super(theData, theOrder);
	}

	@Override
	public MutableTertiaryIndex copy() {
		// The new index keeps this index's order over whatever copy the collection makes.
		return new MutableTertiaryIndexImpl(mData.copy(), mOrder);
	}

	@Override
	public boolean applyChanges(final IndexedCollection<Quad> theAdds, final IndexedCollection<Quad> theRemoves) throws IndexException {
		// Additions and removals go to the collection together in one call, and its result is
		// returned unchanged.
		return mData.applyChanges(theAdds, theRemoves);
	}
}
