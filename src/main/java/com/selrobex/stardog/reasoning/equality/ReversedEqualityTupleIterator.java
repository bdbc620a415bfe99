/*
 * Iterates equality tuples from a ReversedEqualityIndexReader, ordering them by ID only, and
 * handles skip requests by repositioning the reader.
 */
package com.selrobex.stardog.reasoning.equality;

import com.stardog.starrocks.readers.ReversedEqualityIndexReader;

/**
 * Equality tuple iterator over a {@link ReversedEqualityIndexReader}.
 */
public final class ReversedEqualityTupleIterator extends BaseEqualitySkippingIterator<ReversedEqualityIndexReader> {

    /**
     * The wrapped reader.
     */
    private final ReversedEqualityIndexReader mEqualityIndexReader;

    public ReversedEqualityTupleIterator(final ReversedEqualityIndexReader theEqualityIndexReader) {
        // The base class compares tuples by ID only; the reader is also kept here so computeSkipTo
        // can call skipTo.
        super(theEqualityIndexReader, EqualityTupleComparator.ID_ONLY);
        mEqualityIndexReader = theEqualityIndexReader;
    }

    @Override
    protected EqualityTuple computeSkipTo(final EqualityTuple theTarget) {
        // reset before skipping to the target
        reset();
        // Returns the tuple the reader lands on after skipping to the target's ID and canonical,
        // or null when skipTo reports false or no tuple follows.
        return mEqualityIndexReader.skipTo(theTarget.getID(), theTarget.getCanonical()) && hasNext() ? next() : null;
    }
}
