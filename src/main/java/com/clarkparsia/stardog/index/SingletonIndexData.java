package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * An {@link IndexData} implementation that contains all of the indexes in a single instance.
 *
 */
public abstract class SingletonIndexData extends AbstractIndexData<MutableTertiaryIndex, MutableBinaryIndex, MutableUnaryIndex, MutableContextIndex> implements IndexData {

    protected SingletonIndexData(Metadata options) {
        super(options);
    }

    protected SingletonIndexData(Metadata options, final Iterable<NaryIndex<?>> indexes) {
        super(options, indexes);
    }

    /**
     * Always null, so callers must handle a null base.
     */
    @Override
    public IndexData getBaseData() {
        return null;
    }

    @Override
    public abstract SingletonIndexData copy();

    /**
     * Generate a {@link DifferentialIndexManager} instance.
     * @return The new instance.
     */
    protected abstract DifferentialIndexManager getDifferentialIndexManager(boolean createNew) throws IndexException;

    @Override
    public IndexData optimize() throws IndexException {
        // no-op; we are the optimal index data :)
        return this;
    }

    @Override
    public IndexData applyChanges(Set<Quad> adds, Set<Quad> removes) throws IndexException {
        // Differential only when size reaches a non-negative minLimit and the change count stays
        // under a positive maxLimit. With minLimit=1000, size=5000 and maxLimit=500, 300 changes
        // go differential and 600 go direct.
        final long minLimit = mOptions.get(IndexOptions.DIFF_INDEX_MIN_LIMIT);
        final boolean limitMin = size() >= minLimit && minLimit >= 0;
        final int maxLimit = mOptions.get(IndexOptions.DIFF_INDEX_MAX_LIMIT);
        // A maxLimit of 0 or below never caps the change count. A negative minLimit always forces
        // the direct path.
        final boolean limitMax = adds.size() + removes.size() >= maxLimit && maxLimit > 0;

        if (limitMin && !limitMax) {
            return applyChangesDifferential(adds, removes);
        }
        else {
            return applyChangesDirect(adds, removes);
        }
    }

    /**
     * Apply add and remove changes to this data such that this instance is modified and no differential layer
     * is introduced on top of its current state.
     */
    protected IndexData applyChangesDirect(Set<Quad> adds, Set<Quad> removes) throws IndexException {
        return super.applyChanges(adds, removes);
    }

    /**
     * Apply add and remove changes to this data such that this instance is left untouched, and a differential layer
     * is introduced between this instance and the returned data.
     */
    protected IndexData applyChangesDifferential(Set<Quad> adds, Set<Quad> removes) throws IndexException {
        //create an aggregate holding reference to the current indexes.
        final AggregateIndexData agg = new AggregateIndexData(this, true);

        return agg.applyChanges(adds, removes);
    }

    @Override
    protected Changes computeChanges(Set<Quad> adds, Set<Quad> removes) throws IndexException {
        final TertiaryIndex spo = getTertiaryIndex(IndexOrder.SPO);

        // Shrinks the caller's adds and removes in place before they are wrapped in Changes.
        pruneChanges(adds, removes, spo);

        return new Changes(adds, removes);
    }

    private static void pruneChanges(final Set<Quad> adds, final Set<Quad> removes, final TertiaryIndex spo) throws IndexException {
        // Things that already exist in the db should not be added to be added again
        // Things that don't exist should not be added to be removed

        // if there are no quads, also no need to do this work
        if (spo.size() == 0) {
            // With an empty index no remove can match. Every add is new, so adds stay whole.
            removes.clear();
        }
        else {
            // Adds already in the index are dropped, and so are removes absent from it.
            removeByContainment(adds, spo, true);

            removeByContainment(removes, spo, false);
        }
    }

    private static void removeByContainment(final Set<Quad> quads, final TertiaryIndex index, boolean contained) throws IndexException {

        // below this many quads the work is done on the calling thread
        final int threshold = 10;

        // The sorted copy is taken before any removal, so shrinking quads while iterating is fine.
        // It follows the index comparator's order.
        final SortedArray sorted = SortedArray.build(quads, index.comparator());

        if (quads.size() < threshold) {
            // small delta. Act alone.
            removeFromIterator(quads, sorted.iterator(), index, contained);
        }
        else {
            // big delta. Get help.
            final ExecutionGroup g = ExecutionGroup.concurrent();

            // iterators.get(i) needs partitionedIterators to return at least this many iterators.
            final int partitions = 6;

            // Workers remove from the same set at once, so it is wrapped for synchronized access.
            final Set<Quad> synced = Collections.synchronizedSet(quads);

            final List<SkippingIterator<Quad>> iterators = IndexUtils.partitionedIterators(sorted, partitions);

            for (int i = 0; i < partitions; i++) {
                final SkippingIterator<Quad> partition = iterators.get(i);

                g.add(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        removeFromIterator(synced, partition, index, contained);

                        return null;
                    }
                });
            }

            try {
                g.executeAndWait();
            }
            catch (Exception e) {
                // Any worker failure surfaces as a single IndexException.
                throw new IndexException(e);
            }
        }
    }

    private static void removeFromIterator(final Set<Quad> quads, final SkippingIterator<Quad> iterator, final TertiaryIndex index, boolean contained) throws IndexException {
        final Predicate<Quad> predicate = IndexUtils.sortedContains(index);

        while (iterator.hasNext()) {
            final Quad quad = iterator.next();

            // With contained true, quads found in the index are removed. With false, quads not
            // found are removed.
            if (predicate.apply(quad) == contained) {
                quads.remove(quad);
            }
        }
    }

    @Override
    protected void updateTertiaryIndex(IndexOrder order, Changes changes) throws IndexException {
        final MutableTertiaryIndex index = getTertiaryIndex(order);

        // Orders with no registered index are skipped.
        if (index != null) {
            index.applyChanges(changes.mSortedAdds, changes.mSortedRemoves);
        }
    }

    public static abstract class Builder {
        protected final List<NaryIndex<?>> mIndexes = Lists.newArrayList();
        protected final Metadata mOptions;

        public Builder(final Metadata options) {
            mOptions = options;
        }

        abstract public SingletonIndexData build() throws IndexException;

        public MutableTertiaryIndex tertiary(final IndexOrder order, final IndexedCollection<Quad> collection) {
            // These asserts only run with assertions enabled.
            assert order.isTertiary() : "Not a tertiary index: " + collection;
            return register(IndexUtils.createTertiaryIndex(collection, order));
        }

        public MutableBinaryIndex binary(final IndexOrder order, final IndexedCollection<Quad> collection) {
            assert order.isBinary() : "Not a binary index: " + collection;
            return register(IndexUtils.createBinaryIndex(collection, order));
        }

        public MutableUnaryIndex unary(final IndexOrder order, final IndexedCollection<Triple> collection) {
            assert order.isUnary() : "Not a unary index: " + collection;
            return register(IndexUtils.createUnaryIndex(collection, order));
        }

        public MutableContextIndex context(final IndexedCollection<ContextCount> collection) {
            return register(IndexUtils.createContextIndex(collection));
        }

        private <I extends NaryIndex<?>> I register(I index) {
            // Locked so registrations from several threads don't corrupt the list.
            synchronized (mIndexes) {
                mIndexes.add(index);
            }

            return index;
        }
    }
}
