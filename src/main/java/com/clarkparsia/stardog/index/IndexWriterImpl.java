package com.clarkparsia.stardog.index;

import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.cache.PlanCache;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer that records quad adds and removes in a ChangeQueue during a transaction and hands them
 * to the connection on commit. Its reader overlays the queued changes on the connection's index
 * data, so the transaction sees its own writes before commit.
 */
final class IndexWriterImpl implements IndexWriter {

	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(IndexWriterImpl.class);

	/**
	 * The connection that created this writer
	 */
	private final IndexConnectionImpl connection;

	/**
	 * The Data View this writer is changing
	 */
	private IndexData indexData;

	/**
	 * Tracks changes made by this writer for the current transaction
	 */
	private ChangeQueue<Quad> changes;

	/**
	 * An external view of the changes from this writer
	 */
	private final InternalIndexReader reader;

	/**
	 * If true, clear the underlying index(es)
	 */
	private boolean clearing = false;

	/**
	 * Are we in a transaction?
	 */
	private boolean inTransaction = false;

	/**
	 * Tracks if this writer is open.
	 */
	private AtomicBoolean open = new AtomicBoolean(true);
	
	/**
	 * The mapping of RDF terms in this store.
	 */
	private final MappingDictionary mappings;
	/**
	 * The selectivity statistics exposed by the reader of this writer
	 */
	private SelectivityStatistics statistics;
	
	/**
	 * The version of this writer.  Every time the recorded changes are modified, this value is incremented.
	 */
	private long version = 0;

	protected IndexWriterImpl(IndexConnectionImpl theConnection,
                              IndexData theIndexData,
	                          MappingDictionary theMappings,
	                          SelectivityStatistics theStatistics)
	{
		// Mappings and statistics are not checked and may be null.
		Preconditions.checkNotNull(theConnection, "Cannot open a writer against a null connection");
		Preconditions.checkNotNull(theIndexData, "Cannot create a Writer with null IndexData");

		connection = theConnection;
		indexData = theIndexData;
		mappings = theMappings;
		statistics = theStatistics;
		changes = new ChangeQueue<Quad>();
		reader = new InternalIndexReader();
	}

	@Override
	public MappingDictionary getMappings() {
		return this.mappings;
	}
	
	@Override
	public boolean isOpen() {
		// Closing the owning connection also makes this writer report closed, without close()
		// being called.
		return connection.isOpen() && open.get();
	}

	@Override
	public void add(long s, long p, long o, long c) throws IndexException {
		checkOpen();
		checkInTransaction();

		// The version advances only when recordAdd returns true. A false return leaves every
		// cached view valid.
		if (changes.recordAdd(new QuadImpl(s, p, o, c))) {
			version++;
		}
	}

	@Override
	public void remove(long s, long p, long o, long c) throws IndexException {
		checkOpen();
		checkInTransaction();

		if (changes.recordRemove(new QuadImpl(s, p, o, c))) {
			version++;
		}
	}

	/**
	 * @see IndexWriter#commit()
	 */
	@Override
	public void commit() throws IndexException {
		checkOpen();
		checkInTransaction();

		// Read before applyChanges and reset; the count gates the debug line and feeds the speed
		// figure.
		int numberOfChanges = changes.size();

		long time = System.currentTimeMillis();

		applyChanges();

		long duration = System.currentTimeMillis() - time;

		connection.writerCommitted();

		// Runs before reset() because it reads the additions and removals still queued. Speed is
		// changes per millisecond, which is thousands per second: 5,000 changes in 2,000 ms prints
		// 2.5K tps. With a duration of 0 the float division yields Infinity instead of throwing.
		if (LOG.isDebugEnabled() && numberOfChanges > 0) {
			LOG.debug(String.format("Apply Changes: Additions: %,d Removals: %,d Final: %,d Time: %s Speed: %1.1fK tps%n",
			                        changes.getAdditions().size(), changes.getRemovals().size(),
			                        indexData.size(),
			                        DurationFormat.LONG.format(duration),
			                        (float)numberOfChanges / duration));
		}

		reset();

		// The flags drop only after apply and reset succeed. If applyChanges throws, the writer
		// stays in the transaction.
		inTransaction = false;
		clearing = false;
	}

	/**
	 * @see IndexWriter#rollback()
	 */
	@Override
	public void rollback() {
		reset();
		inTransaction = false;
		clearing = false;
	}

	/**
	 * @see IndexWriter#close()
	 */
	@Override
	public void close() throws IndexException {
		// compareAndSet makes close idempotent: only the first call rolls back and notifies the
		// connection.
		if (open.compareAndSet(true, false)) {
			if (inTransaction) {
				// Must run before changes is nulled, since reset() clears the queue.
				rollback();
			}

			indexData = null;
			changes = null;
			clearing = false;

			connection.writerClosed(this);
		}
	}

	/**
	 * @see IndexWriter#clear()
	 */
	@Override
	public void clear() throws IndexException {
		checkOpen();
		checkInTransaction();

		// Clearing lasts until commit or rollback. Changes recorded after clear() are layered over
		// empty bases, and applyChanges passes the flag to the connection.
		clearing = true;

		reset();
	}

	/**
	 * Remove any recorded changes from this transaction, clear the cache, and increment the write version number.
	 */
	protected void reset() {
		changes.clearQueue();
		// Cached aggregate indexes fix their base (real or empty) from the clearing flag when they
		// are built. Dropping them here lets clear() take effect in views built before it.
		reader.clearCache();

		// Every reset bumps the version, so each cached view in the reader sees lastVersion !=
		// version and rebuilds from the now empty queue on next use.
		version++;
	}

	/**
	 * Apply any changes of this writer to the central index.
	 */
	protected void applyChanges() throws IndexException {
		// The connection returns the index data to use from now on; later reads and newly built
		// views go against it.
		indexData = connection.applyChanges(this, clearing, changes.getAdditions(), changes.getRemovals());
	}

	@Override
	public void begin() throws IndexException {
		LOG.debug("Beginning transaction");
		checkOpen();
		// Transactions do not nest; begin() while one is open is rejected.
		checkNotInTransaction();

		inTransaction = true;
	}

	@Override
	public IndexReader getReader() {
		return reader;
	}

	boolean isInTransaction() {
		return inTransaction;
	}
	
	private void checkOpen() {
		Preconditions.checkState(isOpen(), "Cannot use a closed IndexWriter");
	}

	/**
	 * Check if the writer has started a write transaction
	 *
	 * @throws IllegalArgumentException if no transaction is open
	 */
	protected void checkInTransaction() throws IllegalStateException {
		Preconditions.checkArgument(isInTransaction(), "Must be in a transaction");
	}

	/**
	 * Check if the writer does not have a write transaction open
	 *
	 * @throws IllegalArgumentException if a transaction is open
	 */
	protected void checkNotInTransaction() throws IllegalStateException {
		Preconditions.checkArgument(!isInTransaction(), "Must not be in a transaction");
	}

	/**
	 * Presence test against the base data. While clearing it is empty, so every queued addition
	 * counts as new and no queued removal counts.
	 */
	private TertiaryIndex currentSpoIndex() {
		IndexOrder order = IndexOrder.SPO;
		return clearing ? IndexUtils.emptyTertiaryIndex(order) : indexData.getTertiaryIndex(order);
	}

	/**
	 * Reader view of the writer's parent.
	 * <p>
	 * This class takes in the IndexData of IndexWriterImpl's parent connection and the changes made by the writer and
	 * creates a view of the merged changes and whole such that one can read from a "transaction view" without having
	 * the data visible to the rest of the world.
	 * </p>
	 */
	protected class InternalIndexReader extends AbstractIndexGroup<AggregateTertiaryIndex, AggregateBinaryIndex, AggregateUnaryIndex, AggregateContextIndex> implements IndexReader {

		/**
		 * Empty the cache
		 */
		public void clearCache() {
			// Drops every aggregate index registered by the getters below; the next request builds
			// a fresh one against the current indexData and clearing flag.
			removeAll();
		}

		/**
		 * no-op
		 */
		@Override
		public void close() throws IndexException {
		}

		@Override
		public PlanCache getPlanCache() {
			return connection.getPlanCache();
		}

		@Override
		public Set<IndexOrder> getOrders() {
			return indexData.getOrders();
		}

		@Override
		public boolean isOpen() {
			return IndexWriterImpl.this.isOpen();
		}

		@Override
		public SelectivityStatistics getStatistics() {
			return statistics;
		}

		@Override
		public long size() {
			// Size of the merged view, counted through the SPO aggregate index.
			return getTertiaryIndex(IndexOrder.SPO).size();
		}

		@Override
		public MappingDictionary getMappings() {
			return mappings;
		}

		/**
		 * @see AbstractIndexGroup#getTertiaryIndex(IndexOrder)
		 */
		@Override
		public AggregateTertiaryIndex getTertiaryIndex(IndexOrder theOrder) {
			// Built on first request for an order and registered with add(), so later calls share
			// one view and its cached sorted changes.
			AggregateTertiaryIndex aIndex = super.getTertiaryIndex(theOrder);

			if (aIndex == null) {
				aIndex = newTertiaryIndex(theOrder);
				add(aIndex);
			}

			return aIndex;
		}

		/**
		 * @see AbstractIndexGroup#getBinaryIndex(IndexOrder)
		 */
		@Override
		public AggregateBinaryIndex getBinaryIndex(IndexOrder theOrder) {
			AggregateBinaryIndex aIndex = super.getBinaryIndex(theOrder);

			if (aIndex == null) {
				aIndex = newBinaryIndex(theOrder);
				add(aIndex);
			}

			return aIndex;
		}

		/**
		 * @see AbstractIndexGroup#getUnaryIndex(IndexOrder)
		 */
		@Override
		public AggregateUnaryIndex getUnaryIndex(IndexOrder theOrder) {
			AggregateUnaryIndex aIndex = super.getUnaryIndex(theOrder);

			if (aIndex == null) {
				aIndex = newUnaryIndex(theOrder);
				add(aIndex);
			}

			return aIndex;
		}

		/**
		 * @see AbstractIndexGroup#getContextIndex()
		 */
		@Override
		public AggregateContextIndex getContextIndex() {
			AggregateContextIndex aIndex = super.getContextIndex();

			if (aIndex == null) {
				aIndex = newContextIndex();
				add(aIndex);
			}

			return aIndex;
		}

		/**
		 * Convert a binary or unary order to a tertiary order
		 *
		 * @param theOrder
		 * @return a tertiary order
		 */
		private IndexOrder toTertiaryOrder(IndexOrder theOrder) {
			// Picks the tertiary order whose leading positions match the given order, e.g. OS to
			// OSP, so the tertiary's sorted changes arrive grouped by the shorter key. C maps to
			// SPO.
			switch(theOrder) {
				case C:
				case S:
				case SP:
					return IndexOrder.SPO;
				case P:
				case PS:
					return IndexOrder.PSO;
				case O:
				case OS:
					return IndexOrder.OSP;
				case OP:
					return IndexOrder.OPS;
				case PO:
					return IndexOrder.POS;
				case SO:
					return IndexOrder.SOP;
				default:
					// Tertiary orders, and any order not listed above, end here.
					throw new IllegalArgumentException("Already a tertiary index order: " + theOrder);
			}
		}

		/**
		 * Create a new ContextChangeIndex for this merged view
		 *
		 * @return the new context aggregate index
		 */
		private ContextChangeIndex newContextIndex() {
			ContextIndex index = indexData.getContextIndex();

			assert index != null : "Index does not exist: " + IndexOrder.C;

			// Context counts are derived from the SPO aggregate's sorted changes.
			AggregateTertiaryIndex tertiaryIndex = getTertiaryIndex(toTertiaryOrder(IndexOrder.C));

			return new ContextChangeIndex(index, tertiaryIndex);
		}

		/**
		 * Create a new unary change index for this merged view
		 *
		 * @param theOrder
		 * @return the new change unary index
		 */
		private UnaryChangeIndex newUnaryIndex(IndexOrder theOrder) {
			UnaryIndex index = indexData.getUnaryIndex(theOrder);

			assert index != null : "Index does not exist: " + theOrder;

			// Context-first orders reuse the sorted changes of the matching tertiary view; other
			// orders sort the raw queue by their own order.
			if (theOrder.isContextFirst()) {
				AggregateTertiaryIndex tertiaryIndex = getTertiaryIndex(toTertiaryOrder(theOrder));

				return new ContextFirstUnaryChangeIndex(index, tertiaryIndex);
			}

			return new PlainUnaryChangeIndex(index);
		}

		/**
		 * Create a new binary change index for this merged view
		 *
		 * @param theOrder
		 * @return the new binary change index
		 */
		private BinaryChangeIndex newBinaryIndex(IndexOrder theOrder) {
			BinaryIndex index = indexData.getBinaryIndex(theOrder);

			assert index != null : "Index does not exist: " + theOrder;

			if (theOrder.isContextFirst()) {
				AggregateTertiaryIndex tertiaryIndex = getTertiaryIndex(toTertiaryOrder(theOrder));

				return new ContextFirstBinaryChangeIndex(index, tertiaryIndex);
			}

			return new PlainBinaryChangeIndex(index);
		}

		/**
		 * Create a new tertiary index for this merged view
		 *
		 * @param theOrder
		 * @return the new tertiary index for this view
		 */
		private TertiaryChangeIndex newTertiaryIndex(IndexOrder theOrder) {
			TertiaryIndex index = indexData.getTertiaryIndex(theOrder);

			assert index != null : "Index does not exist: " + theOrder;

			return new TertiaryChangeIndex(index, theOrder);
		}

		/**
		 * Tertiary index for this merged view
		 */
		private class TertiaryChangeIndex extends AggregateTertiaryIndex implements TertiaryIndex {

			/**
			 * the version when this cache was last refreshed
			 */
			private long lastVersion = -1;

			/**
			 * Create a new merged view index
			 *
			 * @param theBase
			 * @param theOrder
			 */
			private TertiaryChangeIndex(TertiaryIndex theBase, IndexOrder theOrder) {
				// The base is fixed here from the clearing flag. clear() drops cached views so
				// that they get rebuilt with the empty base.
				super(clearing ? IndexUtils.emptyTertiaryIndex(theOrder) : theBase);
			}

			/**
			 * Update the sorted change cache
			 */
			private synchronized void refresh() {
				// Sorts the queued changes in this index's order; rebuilt only when the version
				// has moved.
				mAdds = SortedArray.build(changes.getAdditions(), mComparator);
				mRemoves = SortedArray.build(changes.getRemovals(), mComparator);

				lastVersion = version;
			}

			/**
			 * @see AggregateIndex#additions()
			 */
			@Override
			protected IndexedCollection<Quad> additions() {
				// lastVersion starts at -1 and version never goes below 0, so the first call
				// always builds.
				if (lastVersion != version) {
					refresh();
				}

				return mAdds;
			}

			/**
			 * @see AggregateIndex#removals()
			 */
			@Override
			protected IndexedCollection<Quad> removals() {
				if (lastVersion != version) {
					refresh();
				}

				return mRemoves;
			}

			@Override
			public long size() {
				// Base size, plus additions not in the base, minus removals that are in the base.
				// Base 10, adds {a new, b already present}, removes {c present, d absent}: 10 + 1
				// - 1 = 10. Each call scans all changes and probes the base.
				long sz = mBaseIndex.size();

				for (Quad quad : additions()) {
					if (!mBaseIndex.contains(quad)) {
						sz++;
					}
				}

				for (Quad quad : removals()) {
					if (mBaseIndex.contains(quad)) {
						sz--;
					}
				}

				return sz;
			}
		}

		/**
		 * A transaction view of a binary index
		 */
		private abstract class BinaryChangeIndex extends AggregateBinaryIndex implements BinaryIndex {

			private long lastVersion = -1;

			private BinaryChangeIndex(BinaryIndex theBase) {
				// Base chosen from clearing at construction, as for the tertiary view.
				super(clearing ? IndexUtils.emptyBinaryIndex(theBase.order()) : theBase, null);
			}

			protected abstract IndexedCollection<Quad> queuedAdditions();

			protected abstract IndexedCollection<Quad> queuedRemovals();

			/**
			 * Compute the additions from the base index added with the additions from the change queue.  Any tertiary
			 * index alteration will also be examined to detect new binary changes.
			 *
			 */
			private void computeAdditionChanges() {
				// Additions already in the SPO data are skipped, since they change no binary
				// count.
				final TertiaryIndex tIndex = currentSpoIndex();

				IndexedCollection<Quad> additions = queuedAdditions();

				// Presized to additions.size() and starting empty. The listener appends each entry
				// at the end, so entries must arrive in comparator order.
				SortedArray<Quad> result = SortedArray.build(new Quad[(int)additions.size()], 0, comparator());

				IndexCounter<Quad> counter = IndexCounter.createCounter(order(),
				                                                        new AddListener<Quad>() {
					                                                        @Override
					                                                        public void added(Quad theItem) {
						                                                        result.insertAt(result.sizeAsInt(), theItem);
					                                                        }
				                                                        },
				                                                        null,
				                                                        null);

				for (Quad addition : additions) {
					if (!tIndex.contains(addition)) {
						counter.count(addition);
					}
				}

				counter.finish();

				// Replaces, rather than merges into, the previous updates; computeRemovalChanges
				// must run after this and merges into it.
				mUpdates = result;
			}

			/**
			 * Compute the removals of this binary pattern from the combination of the base index and removals from the
			 * change queue.  Apply these changes to the existing additions.  Any additions caused by tertiary index
			 * changes will also be reflected.
			 */
			private void computeRemovalChanges() {
				try {
					final TertiaryIndex tIndex = currentSpoIndex();

					IndexedCollection<Quad> removals = queuedRemovals();

					SortedArray<Quad> result = SortedArray.build(new Quad[(int)removals.size()], 0, comparator());

					IndexCounter<Quad> counter = IndexCounter.createNegativeCounter(order(),
					                                                                new AddListener<Quad>() {
						                                                                @Override
						                                                                public void added(Quad theItem) {
								                                                                result.insertAt(result.sizeAsInt(), theItem);
							                                                                }
						                                                                },
					                                                                null,
					                                                                null);

					for (Quad removal : removals) {
						// Only removals present in the SPO data reduce counts.
						if (tIndex.contains(removal)) {
							counter.count(removal);
						}
					}

					counter.finish();

					// Negative counts merge into the additions, and entries with the same key are
					// combined by BINARY_ADD_FUNCTION.
					mUpdates.apply(result, IndexUtils.BINARY_ADD_FUNCTION);
				}
				catch (IndexException e) {
					// The failure is logged and swallowed. mUpdates then holds only the additions,
					// and this version is left uncomputed so the next read recomputes it.
					LOG.warn("Problem computing changes to binary index " + order(), e);
					lastVersion = -1;
				}
			}

			@Override
			protected synchronized IndexedCollection<Quad> updates() {
				// Additions come first, because they replace mUpdates and removals merge into it.
				if (lastVersion != version) {
					LOG.trace("Computing Aggregate Binary Index {} for version {}", order(), version);
					computeAdditionChanges();
					lastVersion = version;

					computeRemovalChanges();
				}

				return mUpdates;
			}
		}

		/**
		 * Binary change index that does not need any special logic for reconciling its mappings
		 */
		private class PlainBinaryChangeIndex extends BinaryChangeIndex implements BinaryIndex {
			private PlainBinaryChangeIndex(BinaryIndex theBase) {
				super(theBase);
			}

			@Override
			protected IndexedCollection<Quad> queuedAdditions() {
				// Sorted by this binary order. It is rebuilt on every call, but updates() calls it
				// only when the version has moved.
				return SortedArray.build(changes.getAdditions(), QuadComparators.forOrder(order()));
			}

			@Override
			protected IndexedCollection<Quad> queuedRemovals() {
				return SortedArray.build(changes.getRemovals(), QuadComparators.forOrder(order()));
			}
		}

		/**
		 * Implementation of the binary change index that understands context + tertiary index mappings
		 */
		private class ContextFirstBinaryChangeIndex extends BinaryChangeIndex implements BinaryIndex {
			private final AggregateTertiaryIndex tertiaryIndex;

			private ContextFirstBinaryChangeIndex(BinaryIndex theBase, AggregateTertiaryIndex theTertiary) {
				super(theBase);
				tertiaryIndex = theTertiary;
			}

			@Override
			protected IndexedCollection<Quad> queuedAdditions() {
				// Shares the tertiary view's cached sorted additions instead of sorting the queue
				// again.
				return tertiaryIndex.additions();
			}

			@Override
			protected IndexedCollection<Quad> queuedRemovals() {
				return tertiaryIndex.removals();
			}
		}

		private abstract class UnaryChangeIndex extends AggregateUnaryIndex implements UnaryIndex {

			/**
			 * Track the version of the last computed changes
			 */
			private long lastVersion = -1;

			private UnaryChangeIndex(UnaryIndex theBase) {
				super(clearing ? IndexUtils.emptyUnaryIndex(theBase.order()) : theBase, null);
			}

			protected abstract IndexedCollection<Quad> queuedAdditions();

			protected abstract IndexedCollection<Quad> queuedRemovals();

			/**
			 * Compute the additions from the base index added with the additions from the change queue.  Any tertiary
			 * index alteration will also be examined to detect new unary changes.
			 *
			 */
			private void computeAdditionChanges() {
				final TertiaryIndex tIndex = currentSpoIndex();

				IndexedCollection<Quad> additions = queuedAdditions();

				// Unary updates are keyed by Triple, not Quad; otherwise the steps match the
				// binary view.
				SortedArray<Triple> result = SortedArray.build(new Triple[(int)additions.size()], 0, comparator());

				IndexCounter<Triple> counter = IndexCounter.createCounter(order(),
				                                                          null,
				                                                          new AddListener<Triple>() {
					                                                          @Override
					                                                          public void added(Triple theItem) {
						                                                          result.insertAt(result.sizeAsInt(), theItem);
					                                                          }
				                                                          },
				                                                          null);

				for (Quad addition : additions) {
					if (!tIndex.contains(addition)) {
						counter.count(addition);
					}
				}

				counter.finish();

				mUpdates = result;
			}

			/**
			 * Compute the removals of this unary pattern from the combination of the base index and removals from the
			 * change queue.  Apply these changes to the existing additions.  Any additions caused by tertiary index
			 * changes will also be reflected.
			 */
			private void computeRemovalChanges() {
				try {
					final TertiaryIndex tIndex = currentSpoIndex();

					IndexedCollection<Quad> removals = queuedRemovals();

					SortedArray<Triple> result = SortedArray.build(new Triple[(int)removals.size()], 0, comparator());

					IndexCounter<Triple> counter = IndexCounter.createNegativeCounter(order(),
					                                                                  null,
					                                                                  new AddListener<Triple>() {
						                                                                  @Override
						                                                                  public void added(Triple theItem) {
								                                                                  result.insertAt(result.sizeAsInt(), theItem);
							                                                                  }
						                                                                  },
					                                                                  null);

					for (Quad removal : removals) {
						if (tIndex.contains(removal)) {
							counter.count(removal);
						}
					}

					counter.finish();

					// Negative counts merge into the additions via UNARY_ADD_FUNCTION.
					mUpdates.apply(result, IndexUtils.UNARY_ADD_FUNCTION);
				}
				catch (IndexException e) {
					LOG.warn("Problem computing changes to unary index", e);
					lastVersion = -1;
				}
			}

			@Override
			protected synchronized IndexedCollection<Triple> updates() {
				// Additions come first, because they replace mUpdates and removals merge into it.
				if (lastVersion != version) {
					LOG.trace("Computing Aggregate Unary Index {} for version {}", order(), version);
					computeAdditionChanges();
					lastVersion = version;

					computeRemovalChanges();
				}

				return mUpdates;
			}
		}

		/**
		 * Unary change index that does not need any special logic for reconciling its mappings
		 */
		private class PlainUnaryChangeIndex extends UnaryChangeIndex implements UnaryIndex {
			private PlainUnaryChangeIndex(UnaryIndex index) {
				super(index);
			}

			@Override
			protected IndexedCollection<Quad> queuedAdditions() {
				return SortedArray.build(changes.getAdditions(), QuadComparators.forOrder(mBaseIndex.order()));
			}

			@Override
			protected IndexedCollection<Quad> queuedRemovals() {
				return SortedArray.build(changes.getRemovals(), QuadComparators.forOrder(mBaseIndex.order()));
			}
		}

		/**
		 * Implementation of the unary change index that understands context + tertiary index mappings
		 */
		private class ContextFirstUnaryChangeIndex extends UnaryChangeIndex implements UnaryIndex {
			private final AggregateTertiaryIndex tertiaryIndex;

			private ContextFirstUnaryChangeIndex(UnaryIndex theBase, AggregateTertiaryIndex theTertiary) {
				super(theBase);
				tertiaryIndex = theTertiary;
			}

			@Override
			protected IndexedCollection<Quad> queuedAdditions() {
				return tertiaryIndex.additions();
			}
			@Override
			protected IndexedCollection<Quad> queuedRemovals() {
				return tertiaryIndex.removals();
			}
		}

		@SuppressWarnings("unchecked")
		private class ContextChangeIndex extends AggregateContextIndex implements ContextIndex {

			private final AggregateTertiaryIndex tertiaryIndex;
			private long lastVersion;

			@SuppressWarnings("unchecked")
			private ContextChangeIndex(ContextIndex theBase, AggregateTertiaryIndex theTertiary) {
				// The context base is fixed from clearing here, as for the other views.
				super(clearing ? IndexUtils.emptyContextIndex() : theBase, null);
				tertiaryIndex = theTertiary;
				lastVersion = -1;
			}

			/**
			 * Compute the additions from the base index added with the additions from the change queue.  Any tertiary
			 * index alteration will also be examined to detect new  changes.
			 *
			 */
			private void computeAdditions() {
				IndexedCollection<Quad> additions = tertiaryIndex.additions();

				final SortedArray<ContextCount> result = SortedArray.build(new ContextCount[(int)additions.size()], 0, comparator());

				IndexCounter<ContextCount> counter = IndexCounter.createCounter(order(),
				                                                                  null,
				                                                                  null,
				                                                                  new AddListener<ContextCount>() {
					                                                                  @Override
					                                                                  public void added(ContextCount theItem) {
						                                                                  result.insertAt(result.sizeAsInt(), theItem);
					                                                                  }
				                                                                  });

				for (Quad addition : additions) {
					// Presence is tested against the SPO view's own base, which is already empty
					// when clearing, rather than against currentSpoIndex().
					if (!tertiaryIndex.mBaseIndex.contains(addition)) {
						counter.count(addition);
					}
				}

				counter.finish();

				mUpdates = result;
			}

			/**
			 * Compute the context removals from the combination of the base index and removals from the
			 * change queue.  Apply these changes to the existing additions.  Any additions caused by tertiary index
			 * changes will also be reflected.
			 */
			private void computeRemovals() {
				try {
					IndexedCollection<Quad> removals = tertiaryIndex.removals();

					final SortedArray<ContextCount> result = SortedArray.build(new ContextCount[(int)removals.size()], 0, comparator());

					IndexCounter<ContextCount> counter = IndexCounter.createNegativeCounter(order(),
					                                                                        null,
					                                                                        null,
					                                                                        new AddListener<ContextCount>() {
						                                                                        @Override
						                                                                        public void added(ContextCount theItem) {
								                                                                        result.insertAt(result.sizeAsInt(), theItem);
							                                                                        }
						                                                                        });

					for (Quad removal : removals) {
						if (tertiaryIndex.mBaseIndex.contains(removal)) {
							counter.count(removal);
						}
					}

					counter.finish();

					// Negative counts merge into the additions via CONTEXT_ADD_FUNCTION.
					mUpdates.apply(result, IndexUtils.CONTEXT_ADD_FUNCTION);
				}
				catch (IndexException e) {
					LOG.warn("Problem computing changes to unary index", e);
					lastVersion = -1;
				}
			}

			@Override
			protected synchronized IndexedCollection<ContextCount> updates() {
				// Recomputed only when the writer's version has moved since the last build.
				if (lastVersion != version) {
					LOG.trace("Computing Aggregate Context Index {} for version {}", order(), version);
					computeAdditions();
					lastVersion = version;
					// the single context cached for the previous changes no longer holds
					singleContext = -3L;

					computeRemovals();
				}

				return mUpdates;
			}

			@Override
			public synchronized long getSingleContext() {
				// The changes are brought up to the writer's version first, which drops a stale
				// single context.
				updates();
				return super.getSingleContext();
			}
		}
	}
}
