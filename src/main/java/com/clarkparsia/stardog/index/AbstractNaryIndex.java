/*
 * Base for a single-order index that hands storage, ordering, range iteration, membership, size,
 * clearing and persistence to one IndexedCollection. It adds only the fixed order and a
 * log-friendly toString. The collection and the order are set once in the constructor and never
 * replaced.
 */
package com.clarkparsia.stardog.index;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractNaryIndex<T extends SupportsContext> implements MutableNaryIndex<T> {

    /**
     * Logger
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractNaryIndex.class);

    /**
     * The data structure which stores the data for this index.
     */
    protected final IndexedCollection<T> mData;

    /**
     *  The key ordering for this index
     */
    protected final IndexOrder mOrder;


    /**
     * @param theIndex the collection to store data for this index
     * @param theOrder the key ordering for this index
     */
    AbstractNaryIndex(final IndexedCollection<T> theIndex, final IndexOrder theOrder) {
        mData = theIndex;
        mOrder = theOrder;
    }

    @Override
    public Comparator<T> comparator() {
        // The comparator comes from the collection, not from mOrder, so the two must agree when
        // the index is built.
        return mData.comparator();
    }

    @Override
    public void clear() throws IndexException {
        mData.clear();
    }

    @Override
    public void dispose() {
        // Collections that are not Disposable are left alone, and the call does nothing.
        if (mData instanceof Disposable) {
            ((Disposable) mData).dispose();
        }
    }

    @Override
    public SkippingIterator<T> iterator() {
        return mData.iterator();
    }

    @Override
    public SkippingIterator<T> iterator(T theStart) {
        return mData.iterator(theStart);
    }

    @Override
    public SkippingIterator<T> iterator(T theStart, T theEnd) {
        return mData.iterator(theStart, theEnd);
    }

    @Override
    public boolean contains(T theT) {
        try {
            return mData.contains(theT);
        }
        catch (IndexException e) {
            // The checked IndexException is wrapped as unchecked, since this method declares no
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public IndexOrder order() {
        return mOrder;
    }

    @Override
    public long size() {
        return mData.size();
    }

    @Override
    public void persist() throws IndexException {
        mData.persist();
    }

    @Override
    public String toString() {
        // The identity hash tells apart two indexes of the same order in log output.
        return order() + "Index(" + System.identityHashCode(this) + ")";
    }
}
