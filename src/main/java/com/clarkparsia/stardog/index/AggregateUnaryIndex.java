/*
 * Presents a unary index whose counts are a base index's counts plus a separate collection of
 * count updates, without changing the base. Each update triple is keyed by item and context and
 * carries a count delta in its Y slot. Point lookups add the matching delta to the base count.
 * Iteration unions base and update entries, combining matches with the shared unary add function.
 * New updates are folded into the update collection with that same function, so the base only
 * changes when the updates are applied to it elsewhere.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.util.SkippingIterators;
import com.google.common.base.Predicates;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A unary index combining a base unary index with a collection of count updates.
 */
public class AggregateUnaryIndex implements MutableUnaryIndex {

    private static final Logger logger = LoggerFactory.getLogger(AggregateUnaryIndex.class);

    protected final UnaryIndex mBaseIndex;
    /**
     * Update triples keyed by item (X) and context, with Y holding the delta to add to the base
     * count for that key.
     */
    protected IndexedCollection<Triple> mUpdates;

    protected AggregateUnaryIndex(final UnaryIndex baseIndex, final IndexedCollection<Triple> updates) {
        mBaseIndex = baseIndex;
        mUpdates = updates;
    }

    @Override
    public AggregateUnaryIndex copy() {
        // Only the update collection is copied; the base index is shared between the original and
        // the copy.
        return new AggregateUnaryIndex(mBaseIndex, mUpdates.copy());
    }

    @Override
    public void dispose() {
        if (mUpdates instanceof Disposable) {
            ((Disposable) mUpdates).dispose();
        }
    }

    /**
     * Returns a collection of triple indicating the update hits for each count key.
     *
     * @return a collection of updated counts for unique keys
     */
    protected IndexedCollection<Triple> updates() {
        return mUpdates;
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
    public Comparator<Triple> comparator() {
        return mBaseIndex.comparator();
    }

    @Override
    public boolean contains(Triple entry) {
        return contains(entry.getX(), entry.getContext());
    }

    @Override
    public boolean contains(long item, long context) {
        return count(item, context) > 0L;
    }

    @Override
    public long count(long key, long context) {
        // The lookup key puts zero in the middle slot, which is where the delta is stored.
        final Triple countKey = IndexUtils.triple(key, 0L, context);
        try {
            Triple triple = updates().get(countKey);
            // Example: base count 5 and a stored delta of -2 give 3; with no matching update, the
            // base count 5 is returned unchanged.
            long result = mBaseIndex.count(key, context);
            // a triple found in the update index holds a count delta to add to the base count
            return (triple == null) ? result : result + triple.getY();
        } catch (IndexException e) {
            // A failed lookup is logged and reported as a count of zero, so contains also reports
            // false rather than throwing.
            logger.warn("Problem querying " + countKey, e);
            return 0L;
        }
    }

    private SkippingIterator<Triple> mergeIterators(final SkippingIterator<Triple> base, final SkippingIterator<Triple> updates) {
        // Entries with the same key from base and updates are merged by the add function, and any
        // merged result that comes out null is dropped from the iteration.
        return SkippingIterators.filter(SkippingIterators.union(base, updates,
                                                                IndexUtils.UNARY_ADD_FUNCTION),
                                        Predicates.notNull());
    }

    @Override
    public SkippingIterator<Triple> iterator() {
        return mergeIterators(mBaseIndex.iterator(), updates().iterator());
    }

    @Override
    public SkippingIterator<Triple> iterator(Triple key) {
        return mergeIterators(mBaseIndex.iterator(key), updates().iterator(key));
    }

    @Override
    public SkippingIterator<Triple> iterator(Triple startKey, Triple endKey) {
        return mergeIterators(mBaseIndex.iterator(startKey, endKey),
                              updates().iterator(startKey, endKey));
    }

    @Override
    public IndexOrder order() {
        return mBaseIndex.order();
    }

    @Override
    public long size() {
        // updates are not checked for whether they refer to an empty unary entry
        return mBaseIndex.size() + updates().size();
    }

    @Override
    public boolean apply(Triple update) throws IndexException {
        // Combines the new triple with any existing entry for the same key using the add function,
        // so repeated updates accumulate deltas.
        return mUpdates.apply(update, IndexUtils.UNARY_ADD_FUNCTION);
    }

    @Override
    public boolean apply(IndexedCollection<Triple> updates) throws IndexException {
        return mUpdates.apply(updates, IndexUtils.UNARY_ADD_FUNCTION);
    }
}
