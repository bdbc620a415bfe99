package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of {@link IndexData} that will update all persistent {@link NaryIndex} supporting the index access methods.
 * </p>
 *
 */
public abstract class AbstractIndexData<T extends TertiaryIndex & Copyable<T>, B extends MutableBinaryIndex,
														U extends MutableUnaryIndex, C extends MutableContextIndex>

																	extends AbstractIndexGroup<T, B, U, C>
																								implements Copyable<AbstractIndexData<T,B,U,C>>, IndexData {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexData.class);

	/**
	 * Creation options for the indexes
	 */
	protected final Metadata mOptions;

	/**
	 * True if this index data was created new rather than from existing indexes; fresh data is not persisted
	 */
	private boolean fresh;

	/**
	 * Has this index data been closed?
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Starts with no indexes and marked fresh, so persist() does nothing for this data.
	 */
	protected AbstractIndexData(Metadata options) {
		mOptions = options;
		fresh = true;
	}

	/**
	 * Built from existing indexes and not fresh, so persist() writes each of them.
	 */
	protected AbstractIndexData(final Metadata theOptions, Iterable<? extends NaryIndex<?>> theIndexes) {
		mOptions = theOptions;
		fresh = false;
		addAll(theIndexes);
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	protected void assertOpen() {
		if (closed.get())
			throw new IllegalStateException("Closed: " + this);
	}

	@Override
	public void close() throws IndexException {
		// compareAndSet makes close idempotent. Only the first call logs, and the indexes are not
		// disposed.
		if (closed.compareAndSet(false, true)) {
			LOGGER.debug("Close {}", this);
		}
	}

	@Override
	public void dispose() {
		// Shares the closed flag with close(), so after close() or a second call this does
		// nothing. Otherwise each index is disposed exactly once.
		if (closed.compareAndSet(false, true)) {
			LOGGER.debug("Dispose {}", this);
			for (MutableNaryIndex<?> index : getIndexes()) {
				index.dispose();
			}
		}
	}

	@Override
	public IndexData clear() throws IndexException {
		// Clears a copy, so this index data keeps its contents.
		final AbstractIndexData<T, B, U, C> indexes = copy();

		for (MutableNaryIndex<?> idx : indexes.getIndexes()) {
			idx.clear();
		}

		return indexes;
	}

	@Override
	public void persist() throws IndexException {
		// Fresh data is never persisted.
		if (fresh)
			return;

		try {
			// Indexes are persisted concurrently. Any failure surfaces as an IndexException.
			ExecutionGroup group = ExecutionGroup.concurrent();

			for (MutableNaryIndex<?> index : getIndexes()) {
				group.add(new PersistTask(index));
			}

			group.executeAndWait();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Collection<MutableNaryIndex<?>> getIndexes() {
		// The double cast is needed because the generic collection types don't convert directly.
		// It relies on every index added here being mutable.
		return (Collection<MutableNaryIndex<?>>) (Collection<?>) super.getIndexes();
	}

	/**
	 * Return a new tertiary index to be used an an index.
	 *
	 * @param theOrder the order
	 * @return the tertiary index
	 * @throws IndexException
	 * @throws IOException
	 */
	protected abstract T createTertiaryIndex(final IndexOrder theOrder) throws IndexException, IOException;

	/**
	 * Return a new binary index to be used an an index.
	 *
	 * @param theOrder the order
	 * @return the binary index
	 * @throws IndexException
	 * @throws IOException
	 */
	protected abstract B createBinaryIndex(final IndexOrder theOrder) throws IndexException, IOException;

	/**
	 * Return a new unary index to be used an an index.
	 *
	 * @param theOrder the order
	 * @return the unary index
	 * @throws IndexException
	 * @throws IOException
	 */
	protected abstract U createUnaryIndex(final IndexOrder theOrder) throws IndexException, IOException;

	/**
	 * Return a context index to be used an an index.
	 *
	 * @return the context index
	 * @throws IndexException
	 * @throws IOException
	 */
	protected abstract C createContextIndex() throws IndexException, IOException;

	/**
	 * Create each of the indexes to the proper types.
	 */
	protected void createIndexes() throws IndexException {
		try {
			// An order that is not tertiary, binary or unary is taken as the context index.
			for (IndexOrder order : mOptions.get(IndexOptions.INDEX_STRATEGY).getOrders()) {
				if (order.isTertiary()) {
					add(createTertiaryIndex(order));
				}
				else if (order.isBinary()) {
					add(createBinaryIndex(order));
				}
				else if (order.isUnary()) {
					add(createUnaryIndex(order));
				}
				else {
					add(createContextIndex());
				}
			}

			// All tertiary indexes must end up with the same size.
			checkIndexSizes();
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	private void checkIndexSizes() throws IndexException {
		// -1 means no tertiary index seen yet, so with none at all the check passes. Example: SPO
		// size 10 and POS size 9 throws "10 != 9".
		long size = -1;
		for (MutableNaryIndex<?> index : getIndexes()) {
			if (index.order().isTertiary()) {
				long nsize = index.size();
				if (size == -1) {
					size = nsize;
				}
				else if (size != nsize) {
					throw new IndexException("Inconsistent index size: " + size + " != " + nsize);
				}
			}
		}
	}

	protected Iterable<NaryIndex<?>> copyIndexes() {
		List<NaryIndex<?>> indexes = Lists.newArrayList();

		for (IndexOrder order : getOrders()) {
			if (order.isTertiary()) {
				indexes.add(getTertiaryIndex(order).copy());
			}
			else if (order.isBinary()) {
				indexes.add(getBinaryIndex(order).copy());
			}
			else if (order.isUnary()) {
				indexes.add(getUnaryIndex(order).copy());
			}
			else {
				indexes.add(getContextIndex().copy());
			}
		}

		return indexes;
	}

	/**
	 * Compute the changes to apply for the given additions and removes.
	 *
	 * @param theAdds quads to add
	 * @param theRemoves quads to remove
	 * @return the changes
	 * @throws IndexException
	 */
	protected abstract Changes computeChanges(final Set<Quad> theAdds, final Set<Quad> theRemoves) throws IndexException;

	/**
	 * Apply the given additions and removes to a copy of this index data.  The changes are computed first, then each
	 * index of the copy is updated concurrently, leaving this index data unchanged.
	 *
	 * @param theAdds quads to add
	 * @param theRemoves quads to remove
	 * @throws IndexException
	 */
	@Override
	public IndexData applyChanges(final Set<Quad> theAdds, final Set<Quad> theRemoves) throws IndexException {
		// Changes are computed against this instance before the copy is made, and only the copy is
		// updated.
		final Changes diffs = computeChanges(theAdds, theRemoves);
		final AbstractIndexData<T, B, U, C> indexes = this.copy();

		final ExecutionGroup group = ExecutionGroup.concurrent();

		try {
			// The SPO, POS and OSP tasks also derive their binary and unary indexes. Only the SPO
			// task updates the context index. Tasks for unsupported orders return at once.
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C));
			// The group is handed to each task so it can add its binary, unary and context updates
			// to it.
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.POS, IndexOrder.PO, IndexOrder.P, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.OSP, IndexOrder.OS, IndexOrder.O, null));

			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.PSO, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.OPS, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.SOP, null, null, null));

			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.SPOC, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.PSOC, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.POSC, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.OPSC, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.OSPC, null, null, null));
			group.add(new UpdateTask(group, indexes, diffs, IndexOrder.SOPC, null, null, null));

			group.executeAndWait();
		}
		catch (Exception e) {
			// The partly updated copy is discarded, and this index data stays unchanged.
			indexes.dispose();
			throw new IndexException(e);
		}

		// The result is not fresh, so persist() will write it.
		indexes.fresh = false;
		indexes.checkIndexSizes();

		return indexes;
	}

	private static class UpdateTask implements Callable<Void> {
		private final ExecutionGroup group;
		private final AbstractIndexData<?, ?, ?, ?> data;
		private final Changes changes;
		private final IndexOrder order, binary, unary, context;

		public UpdateTask(ExecutionGroup group,
						  AbstractIndexData<?, ?, ?, ?> data,
						  Changes changes,
						  IndexOrder order, IndexOrder binary, IndexOrder unary, IndexOrder context) {
			this.group = group;
			this.data = data;
			this.changes = changes;
			this.order = order;
			this.binary = binary;
			this.unary = unary;
			this.context = context;
		}

		@Override
		public Void call() throws Exception {
			data.updateIndexes(group, changes, order, binary, unary, context);
			return null;
		}
	}

	protected void updateIndexes(ExecutionGroup group, Changes diffs, IndexOrder order, IndexOrder binary, IndexOrder unary, IndexOrder context) throws IndexException {
		Set<IndexOrder> supported = getOrders();

		// Without this tertiary index, its binary and unary updates are skipped as well.
		if (!supported.contains(order))
			return;

		// Sorting by this order gives the tertiary index its key order. The counts are derived
		// from the same sorted changes.
		final Changes sorted = diffs.sort(order);
		updateTertiaryIndex(order, sorted);

		// The binary update runs if any of the four variants (plain, context-flipped,
		// binary-flipped, both) exists.
		boolean updateB = binary != null && (supported.contains(binary)
											 || supported.contains(binary.flipContext())
											 || supported.contains(binary.flipBinary())
											 || supported.contains(binary.flipBinary().flipContext()));
		boolean updateU = unary != null && (supported.contains(unary) || supported.contains(unary.flipContext()));
		boolean updateC = context != null && supported.contains(IndexOrder.C);

		if (updateU || updateB || updateC) {
			final UpdatingIndexCounter counter = new UpdatingIndexCounter(binary, unary, context);

			IndexCounts counts = counter.countAll(sorted.countAdds(), sorted.countRemoves());

			// In every applyChanges call, binary and unary are both null or both set; the flip
			// calls here depend on that. Only the variants need re-sorting by their own
			// comparator. Orders without an index are skipped.
			updateBinaryIndex(group, binary, counts, false);
			updateBinaryIndex(group, binary.flipContext(), counts, true);
			updateBinaryIndex(group, binary.flipBinary(), counts, true);
			updateBinaryIndex(group, binary.flipBinary().flipContext(), counts, true);

			updateUnaryIndex(group, unary, counts, false);
			updateUnaryIndex(group, unary.flipContext(), counts, true);

			// Only when a context order was passed and a C index exists.
			if (updateC)
				updateContextIndex(group, counts);
		}
	}

	/**
	 * Apply the sorted changes to the tertiary index of the given order.
	 *
	 * @param theOrder the order
	 * @param theDiffs the changes, sorted for the order
	 * @throws IndexException
	 */
	protected abstract void updateTertiaryIndex(IndexOrder theOrder, Changes theDiffs) throws IndexException;

	/**
	 * Only queues a task; an absent index of this order adds nothing.
	 */
	protected void updateBinaryIndex(final ExecutionGroup theGroup, final IndexOrder theOrder, final IndexCounts theIndexCounter, final boolean needsSort) {
		final MutableBinaryIndex binaryIndex = getBinaryIndex(theOrder);

		if (binaryIndex != null) {
			theGroup.add(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					SortedArray<Quad> adds = theIndexCounter.getBinaryCounts();

					if (needsSort) {
						adds = adds.sort(binaryIndex.comparator());
					}

					return binaryIndex.apply(adds);
				}
			});
		}
	}

	protected void updateUnaryIndex(final ExecutionGroup theGroup, final IndexOrder theOrder, final IndexCounts theIndexCounter, final boolean needsSort) {
		final MutableUnaryIndex unaryIndex = getUnaryIndex(theOrder);

		if (unaryIndex != null) {
			theGroup.add(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// All unary variants read the same shared counts.
					SortedArray<Triple> adds = theIndexCounter.getUnaryCounts();

					if (needsSort) {
						adds = adds.sort(unaryIndex.comparator());
					}

					return unaryIndex.apply(adds);
				}
			});
		}
	}

	protected void updateContextIndex(final ExecutionGroup theGroup, final IndexCounts theIndexCounter) {
		final MutableContextIndex contextIndex = getContextIndex();
		if (contextIndex != null) {
			theGroup.add(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return contextIndex.apply(theIndexCounter.getContextCounts());
				}
			});
		}
	}

	@Override
	public long size() {
		assertOpen();
		// Requires an SPO index.
		return getTertiaryIndex(IndexOrder.SPO).size();
	}

	@Override
    public String toString() {
        // The identity hash tells instances apart in log lines.
        return "IndexData(" + System.identityHashCode(this) + ")";
    }

	private static class PersistTask implements Callable<Void> {
		private final MutableNaryIndex<?> index;

		public PersistTask(MutableNaryIndex<?> index) {
			this.index = index;
		}

		@Override
		public Void call() throws Exception {
			index.persist();
			return null;
		}
	}

	/**
	 * Holds the raw add and remove sets. The sorted views are null until sort() is called.
	 */
	protected static class Changes {
		protected final Set<Quad> mAdds, mRemoves;
		protected final IndexedCollection<Quad> mSortedAdds, mSortedRemoves;

		protected Changes(Set<Quad> theAdds, Set<Quad> theRemoves) {
			this(theAdds, theRemoves, null, null);
		}

		protected Changes(Set<Quad> theAdds, Set<Quad> theRemoves, IndexedCollection<Quad> theSortedAdds, IndexedCollection<Quad> theSortedRemoves) {
			mAdds = theAdds;
			mRemoves = theRemoves;
			mSortedAdds = theSortedAdds;
			mSortedRemoves = theSortedRemoves;
		}

		/**
		 * Returns null unless this instance came from sort().
		 */
		protected Iterable<Quad> countAdds() {
			return mSortedAdds;
		}

		protected Iterable<Quad> countRemoves() {
			return mSortedRemoves;
		}

		protected Changes sort(IndexOrder order) {
			final Comparator<Quad> comparator = IndexComparators.Quads.get(order);
			// Builds new sorted arrays from the raw sets without changing this instance, so each
			// task can sort for its own order.
			return new Changes(mAdds, mRemoves, SortedArray.build(mAdds, comparator), SortedArray.build(mRemoves, comparator));
		}
	}
}
