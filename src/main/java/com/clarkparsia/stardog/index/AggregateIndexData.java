package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Instances of this base index data account for the fact that a base index and any differential indexes are the
 * aggregates of both to return to the user.
 */
public final class AggregateIndexData extends AbstractIndexData<AggregateTertiaryIndex, AggregateBinaryIndex, AggregateUnaryIndex, AggregateContextIndex>
        implements IndexData {

	private final SingletonIndexData baseData;

	private final DifferentialIndexManager differentialManager;

	/**
	 * Indexes are created only after both fields are set, because the create*Index methods read
	 * baseData and differentialManager.
	 */
	protected AggregateIndexData(final SingletonIndexData baseData, final boolean createNew) throws IndexException {
		super(baseData.mOptions);

		this.baseData = baseData;
		this.differentialManager = this.baseData.getDifferentialIndexManager(createNew);

		createIndexes();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Initialized aggregate index data");
			AggregateTertiaryIndex index = getTertiaryIndex(IndexOrder.SPO);
			LOGGER.debug("Base: " + index.mBaseIndex.size());
			LOGGER.debug("Add:  " + index.mAdds.size());
			LOGGER.debug("Rem:  " + index.mRemoves.size());
		}
	}

	/**
	 * Creates a new {@code IndexData}.
	 *
	 * @param baseData the {@link SingletonIndexData} base of the index data
	 * @param differentialManager a {@link DifferentialIndexManager} instance to manage differential index creation
	 * @param indexes a collection of {@link NaryIndex} instances which make up this index data object
	 */
	private AggregateIndexData(final SingletonIndexData baseData, final DifferentialIndexManager differentialManager,
	                           final Iterable<? extends NaryIndex<?>> indexes) {
		// Used by copy(): the base data and the differential manager are shared, and only the
		// index objects passed in are new.
		super(baseData.mOptions, indexes);
		this.baseData = baseData;
		this.differentialManager = differentialManager;
	}

	@Override
	public IndexData getBaseData() {
		return baseData;
	}

	@Override
	public AggregateIndexData copy() {
		return new AggregateIndexData(baseData, differentialManager, copyIndexes());
	}

	@Override
	public IndexData clear() throws IndexException {
		return baseData.clear();
	}

	@Override
	public void close() throws IndexException {
		// Closes the shared base data and differential manager, so copies made with copy() that
		// share them are closed as well.
		baseData.close();
		differentialManager.close();
	}

	/**
	 * Merges the differential indexes and return a new base index data.
	 *
	 * @return a newly optimized base {@link SingletonIndexData}
	 * @throws IndexException when there is an issue merging the differential into the base
	 */
	@Override
	public IndexData optimize() throws IndexException {
		return mergeDifferentialIndexes();
	}

	/**
	 * Merges into a copy of the base, so this aggregate and the original base are left as they
	 * were. Each index order writes only its own index of the copy, which is what lets the orders
	 * merge concurrently.
	 */
	protected IndexData mergeDifferentialIndexes() throws IndexException {
		LOGGER.debug("Merging differential index");
		final SingletonIndexData copied = baseData.copy();

		ExecutionGroup group = ExecutionGroup.concurrent();

		for (final IndexOrder order : getOrders()) {
			group.add(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (order.isTertiary()) {
						mergeDifferentialTertiary(copied, order);
					}
					else if (order.isBinary()) {
						mergeDifferentialBinary(copied, order);
					}
					else if (order.isUnary()) {
						mergeDifferentialUnary(copied, order);
					}
					else {
						mergeDifferentialContext(copied);
					}

					return null;
				}
			});
		}

		try {
			// A failure in any order is rethrown as an IndexException, and the partly merged copy
			// is dropped.
			group.executeAndWait();
		} catch (Exception e) {
			throw new IndexException(e);
		}

		return copied;
	}

	protected void mergeDifferentialTertiary(final SingletonIndexData baseData, final IndexOrder order) throws IndexException {
		AggregateTertiaryIndex aggregateIndex = getTertiaryIndex(order);
		((MutableTertiaryIndex) baseData.getTertiaryIndex(order)).applyChanges(aggregateIndex.additions(),
		                                                                       aggregateIndex.removals());
	}

	protected void mergeDifferentialBinary(final SingletonIndexData baseData, final IndexOrder order) throws IndexException {
		AggregateBinaryIndex aggregateIndex = getBinaryIndex(order);
		((MutableBinaryIndex) baseData.getBinaryIndex(order)).apply(aggregateIndex.updates());
	}

	protected void mergeDifferentialUnary(final SingletonIndexData baseData, final IndexOrder order) throws IndexException {
		AggregateUnaryIndex aggregateIndex = getUnaryIndex(order);
		((MutableUnaryIndex) baseData.getUnaryIndex(order)).apply(aggregateIndex.updates());
	}

	protected void mergeDifferentialContext(final SingletonIndexData baseData) throws IndexException {
		AggregateContextIndex aggregateIndex = getContextIndex();
		((MutableContextIndex) baseData.getContextIndex()).apply(aggregateIndex.updates());
	}

	/**
	 * Create a new {@code AggregateTertiaryIndex}.
	 *
	 * @param order the {@link IndexOrder} of the index
	 * @return a tertiary index instance with the corresponding underlying based and differential indexes
	 * @throws IndexException if there is an error creating the index
	 */
	@Override
	protected AggregateTertiaryIndex createTertiaryIndex(IndexOrder order) throws IndexException {
		TertiaryIndex base = baseData.getTertiaryIndex(order);
		IndexedCollection<Quad> adds = differentialManager.createQuadCollection(order, NaryIndexType.DIFF_ADD);
		IndexedCollection<Quad> removes = differentialManager.createQuadCollection(order, NaryIndexType.DIFF_REM);

		return new AggregateTertiaryIndex(base, adds, removes);
	}

	/**
	 * Creates a new {@code AggregateBinaryIndex}.
	 *
	 * @param order the {@link IndexOrder} of the index
	 * @return a binary index instance with the corresponding underlying based and differential indexes
	 */
	@Override
	protected AggregateBinaryIndex createBinaryIndex(IndexOrder order) throws IndexException {
		BinaryIndex base = baseData.getBinaryIndex(order);
		// Binary, unary and context indexes keep a single update collection of count deltas, so
		// only DIFF_ADD is created for them.
		IndexedCollection<Quad> updates = differentialManager.createQuadCollection(order, NaryIndexType.DIFF_ADD);
		return new AggregateBinaryIndex(base, updates);
	}

	/**
	 * Creates a new {@code AggregateUnaryIndex}.
	 *
	 * @param order the {@link IndexOrder} of the index
	 * @return a unary index instance with the corresponding underlying based and differential indexes
	 */
	@Override
	protected AggregateUnaryIndex createUnaryIndex(IndexOrder order) throws IndexException {
		UnaryIndex base = baseData.getUnaryIndex(order);
		IndexedCollection<Triple> updates = differentialManager.createTripleCollection(order, NaryIndexType.DIFF_ADD);
		return new AggregateUnaryIndex(base, updates);
	}

	/**
	 * Creates a new {@code AggregateContextIndex}.
	 *
	 * @return a context index instance with the corresponding underlying based and differential indexes
	 */
	@Override
	protected AggregateContextIndex createContextIndex() throws IndexException {
		ContextIndex base = baseData.getContextIndex();
		IndexedCollection<ContextCount> updates =
		                         differentialManager.createContextCountCollection(NaryIndexType.DIFF_ADD);
		return new AggregateContextIndex(base, updates);
	}

	/**
	 * SPO alone is used as the measure because every tertiary order holds the same quads. For
	 * example, 3 pending adds and 2 pending removes give 5.
	 */
	public int getDifferentialSize() {
		// let's just check SPO to see if the aggregate index is dirty
		AggregateTertiaryIndex index = getTertiaryIndex(IndexOrder.SPO);
		return (int) (index.mAdds.size() + index.mRemoves.size());
	}

	/**
	 * Gathers changes that need to be tracked and applied to the backing
	 * position/triple/collection instances.
	 */
	@Override
	protected AggregateChanges computeChanges(Set<Quad> addArg, Set<Quad> removeArg) throws IndexException {
		// SPO containment decides the net changes, and every other order then applies that same
		// filtered set.
		AggregateTertiaryIndex index = getTertiaryIndex(IndexOrder.SPO);
		AggregateChanges changes = new AggregateChanges(addArg, removeArg);

		collectChanges(changes.mAdds, changes.pendingAdds, index, true);
		collectChanges(changes.mRemoves, changes.pendingRemoves, index, false);

		return changes;
	}

	/**
	 * Drops changes that would not alter the aggregate view. It also moves cancelling changes into
	 * pendingChanges, which later erase the opposite differential record.
	 */
	private static void collectChanges(final Set<Quad> changes,
	                                   final Set<Quad> pendingChanges,
	                                   final AggregateTertiaryIndex index,
	                                   final boolean isAdd) throws IndexException {

		final int processorCount = 6;
		final int threadThreshold = 10;

		SortedArray<Quad> sortedChanges = SortedArray.build(changes, index.comparator());

		// Fewer than 10 changes are filtered on the calling thread. Larger sets are split into
		// partitions that are filtered concurrently.
		if (changes.size() < threadThreshold) {
			filterChanges(sortedChanges.iterator(), changes, pendingChanges, index, isAdd);
		}
		else {
			// The partitions remove from and add to these sets at the same time, so both are
			// wrapped. The iteration itself runs over the sorted array, not over these sets.
			final Set<Quad> synchronizedChanges = Collections.synchronizedSet(changes);
			final Set<Quad> synchronizedPendingChanges = Collections.synchronizedSet(pendingChanges);

			List<SkippingIterator<Quad>> iterators =
			                             IndexUtils.partitionedIterators(sortedChanges, processorCount);

			ExecutionGroup changeProcessor = ExecutionGroup.concurrent();

			for (int i = 0; i < processorCount; i++) {
				final SkippingIterator<Quad> partition = iterators.get(i);
				changeProcessor.add(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						filterChanges(partition, synchronizedChanges, synchronizedPendingChanges, index, isAdd);
						return null;
					}
				});
			}

			try {
				changeProcessor.executeAndWait();
			} catch (Exception e) {
				throw new IndexException(e);
			}
		}
	}

	/**
	 * For an add, isAdd is true. If q is already in the base, the add is dropped, and any pending
	 * removal of q is cancelled through filteredRemovedChanges. If q is not in the base but is
	 * already in adds, the add is dropped as a duplicate. Removes mirror this with the containment
	 * test inverted.
	 */
	private static void filterChanges(Iterator<Quad> changeIter,
	                                  Set<Quad> filteredChanges,
	                                  Set<Quad> filteredRemovedChanges,
	                                  AggregateTertiaryIndex index,
	                                  boolean isAdd) {
		Predicate<Quad> baseContains = IndexUtils.sortedContains(index.mBaseIndex);
		Predicate<Quad> addsContains = IndexUtils.sortedContains(index.mAdds);
		Predicate<Quad> removesContains = IndexUtils.sortedContains(index.mRemoves);
		Predicate<Quad> otherChanges = isAdd ? removesContains : addsContains;
		Predicate<Quad> selfChanges = isAdd ? addsContains : removesContains;

		while (changeIter.hasNext()) {
			Quad q = changeIter.next();
			// compute the index containment of q to determine the change type and the record
			// type for any other state changes that q may have been a part of
			if (baseContains.apply(q) == isAdd) {
				filteredChanges.remove(q);

				if (otherChanges.apply(q)) {
					filteredRemovedChanges.add(q);
				}
			}
			else if (selfChanges.apply(q)) {
				filteredChanges.remove(q);
			}
		}
	}

	/**
	 * Apply updates to the differential indexes, optimizing them once the differential reaches the configured
	 * maximum size ({@link #optimize()}).
	 */
	@Override
	public IndexData applyChanges(Set<Quad> adds, Set<Quad> removes) throws IndexException {
		// The superclass applies the changes to a copy. This instance keeps its previous
		// differential.
		AggregateIndexData cpy = (AggregateIndexData) super.applyChanges(adds, removes);

		final int maxSize = mOptions.get(IndexOptions.DIFF_INDEX_MAX_LIMIT);
		boolean canOptimize = false;

		long updateSize = cpy.getDifferentialSize();

		// A negative limit disables merging. With a limit of 1000, 600 pending adds plus 400
		// pending removes reach it and trigger optimize().
		if ((updateSize >= maxSize) && maxSize >= 0) {
			canOptimize = true;
		}

		// Done if there are no changes from the update (e.g., all adds already existed)
		if (updateSize == 0) {
			return baseData;
		}
		else if (canOptimize) {
			return cpy.optimize();
		}

		return cpy;
	}

	/**
	 * Collection the set of changes for the provided triples and quads to keep up with what's added or removed
	 * in order to not collect changes that are out of order or inconsistent.
	 */
	@Override
	protected void updateTertiaryIndex(IndexOrder sourceIndex, Changes sortedChanges) throws IndexException {
		AggregateTertiaryIndex indexToUpdate = getTertiaryIndex(sourceIndex);

		if (indexToUpdate != null) {
			AggregateChanges aggregateChanges = (AggregateChanges) sortedChanges;
			// Pending removes are quads that were added in an earlier change and removed now, so
			// they are deleted from the add differential. Pending adds likewise are deleted from
			// the remove differential.
			indexToUpdate.mAdds.applyChanges(aggregateChanges.mSortedAdds, aggregateChanges.sortedPendingRemoves());
			indexToUpdate.mRemoves.applyChanges(aggregateChanges.mSortedRemoves, aggregateChanges.sortedPendingAdds());
		}
	}

	@Override
	public void persist() throws IndexException {
		super.persist();
		baseData.persist();
	}

	@Override
	public String toString() {
		return "Aggregate" + super.toString();
	}

	/**
	 * Extension of {@link Changes} that keeps up with pending changes for determining ordering.
	 */
	private static class AggregateChanges extends Changes {

		private Set<Quad> pendingAdds;
		private Set<Quad> pendingRemoves;

		/**
		 * The pending sets start empty and are filled by collectChanges.
		 */
		private AggregateChanges(final Set<Quad> adds, final Set<Quad> removes) {
			super(adds, removes);
			this.pendingAdds = Sets.newHashSet();
			this.pendingRemoves = Sets.newHashSet();
		}

		private AggregateChanges(final Set<Quad> adds,
		                         final Set<Quad> removes,
		                         final Set<Quad> pendingAdds,
		                         final Set<Quad> pendingRemoves,
		                         final IndexedCollection<Quad> sortedAdds,
		                         final IndexedCollection<Quad> sortedRemoves) {
			super(adds, removes, sortedAdds, sortedRemoves);
			this.pendingAdds = pendingAdds;
			this.pendingRemoves = pendingRemoves;
		}

		/**
		 * Counts include the pending changes, because those still alter the differential even
		 * though they are absent from mAdds and mRemoves.
		 */
		@Override
		protected IndexedCollection<Quad> countAdds() {
			// The adds we've created, plus the pending adds
			return buildSortedArray(Iterators.concat(mSortedAdds.iterator(), pendingAdds.iterator()), 
					                mSortedAdds.comparator());
		}

		@Override
		protected IndexedCollection<Quad> countRemoves() {
			// The removes we've created, plus the pending removes
			return buildSortedArray(Iterators.concat(mSortedRemoves.iterator(), pendingRemoves.iterator()), 
					                mSortedRemoves.comparator());
		}

		private IndexedCollection<Quad> sortedPendingAdds() {
			return buildSortedArray(pendingAdds.iterator(), mSortedAdds.comparator());
		}

		private IndexedCollection<Quad> sortedPendingRemoves() {
			return buildSortedArray(pendingRemoves.iterator(), mSortedAdds.comparator());
		}

		@Override
		protected AggregateChanges sort(IndexOrder order) {
			Comparator comparator = IndexComparators.Quads.get(order);

			return new AggregateChanges(mAdds, mRemoves, pendingAdds, pendingRemoves,
			                           (IndexedCollection<Quad>) SortedArray.build(mAdds, comparator),
			                           (IndexedCollection<Quad>) SortedArray.build(mRemoves, comparator));
		}

		private SortedArray<Quad> buildSortedArray(final Iterator<Quad> source, final Comparator<Quad> comparator) {
			// The pending sets are hash sets with no order, so the array is sorted before it is
			// wrapped.
			Quad[] qarray = Iterators.toArray(source, Quad.class);
			Arrays.sort(qarray, comparator);

			return SortedArray.build(qarray, comparator);
		}
	}
}
