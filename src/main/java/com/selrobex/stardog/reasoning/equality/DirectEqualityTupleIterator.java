/*
 * Iterates equality tuples in ID-first order from a direct index reader, using the reader's own
 * seek by ID to skip.
 */
package com.selrobex.stardog.reasoning.equality;

import com.stardog.starrocks.readers.DirectEqualityIndexReader;

/**
 *
 * Equality tuple iterator
 *
 */
public final class DirectEqualityTupleIterator extends BaseEqualitySkippingIterator<DirectEqualityIndexReader> {

    private final DirectEqualityIndexReader mEqualityIndexReader;

    public DirectEqualityTupleIterator(final DirectEqualityIndexReader theEqualityIndexReader) {
        super(theEqualityIndexReader, EqualityTupleComparator.ID_FIRST);
        mEqualityIndexReader = theEqualityIndexReader;
    }

    @Override
    protected EqualityTuple computeSkipTo(final EqualityTuple theTarget) {
        // Resets before seeking, then returns the first tuple at or after the target ID, or null
        // if the seek fails or nothing follows.
        reset();

        final EqualityTuple aResult;
        if (mEqualityIndexReader.skipTo(theTarget.getID()) && hasNext()) {
            aResult = next();
        }
        else {
            aResult = null;
        }
        return aResult;
    }
}
