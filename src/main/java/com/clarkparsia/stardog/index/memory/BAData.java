/*
 * Holds the n-ary index collections of the in-memory store and ties each one to a file in a
 * directory when a directory is given. Only the orders picked by selectIndexOrders get their own
 * file. Every other configured order is produced at load time by re-sorting a file-backed array
 * chosen by IndexUtils.selectOrder. A null directory means everything is built in memory and no
 * files are touched. The nested Builder takes collections from the bulk loader and marks the
 * file-backed ones persistable; build() either wraps those collections or, when none were added,
 * loads them from the directory.
 */
package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.DifferentialIndexManager;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.MutableBinaryIndex;
import com.clarkparsia.stardog.index.MutableContextIndex;
import com.clarkparsia.stardog.index.MutableTertiaryIndex;
import com.clarkparsia.stardog.index.MutableUnaryIndex;
import com.clarkparsia.stardog.index.NaryIndex;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SingletonIndexData;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>Implementation of {@link NaryIndexData} that supports multiple files for the different indexes</p>
 *
 */
final class BAData extends SingletonIndexData {

	/**
	 * The eight orders for which a file-backed order is chosen; selectIndexOrders maps each to a
	 * configured order, and duplicates collapse.
	 */
	private static final IndexOrder[] ORDERS = { IndexOrder.SPO, IndexOrder.SP, IndexOrder.PO,
			IndexOrder.OS, IndexOrder.S, IndexOrder.P, IndexOrder.O, IndexOrder.C }; 

	/**
	 * Null when bulk loading purely in memory; createSortedArray and the Builder then skip all
	 * file work.
	 */
	private final Directory directory;
	/**
	 * Orders that have their own index file; any configured order outside this set is derived by
	 * sorting one of these.
	 */
	private final Set<IndexOrder> orders;

	/**
	 * Load the {@code BAData} using on-disk multipart encoding
	 * 
     * @param directory
	 * @param options the indexing creation options
     * @throws IndexException 
	 */
	private BAData(Directory directory, Metadata options) throws IndexException {
		super(options);
		ImmutableSet<IndexOrder> orders = options.get(IndexOptions.INDEX_STRATEGY).getOrders();

		this.directory = directory;
		this.orders = selectIndexOrders(orders);
		
		// Runs after directory and this.orders are assigned, because createSortedArray reads both.
		addIndexes(orders);
	}

	/**
	 * Create {@code BAData} using the given data, options, and a copy of {@code indexes}
	 * 
     * @param directory
	 * @param options the indexing creation options
	 * @param indexes the {@code NaryIndex}es
	 */
	private BAData(Directory directory, Metadata options, Iterable<NaryIndex<?>> indexes) {
		super(options, indexes);

		this.directory = directory;
		// Derives the file-backed set from the orders of the supplied indexes rather than from the
		// index strategy option.
		this.orders = selectIndexOrders(getOrders());
	}

	@Override
	protected DifferentialIndexManager getDifferentialIndexManager(boolean isRecreate) throws IndexException {
		try {
			// A null directory is cast and passed as is, in which case the manager keeps its
			// collections in memory; any failure, checked or not, surfaces as IndexException.
			return new MemDifferentialIndexManager((DiskDirectory) directory, isRecreate);
		} catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Opens the file-backed arrays first and then builds one index per order in the argument,
	 * choosing tertiary, binary, unary or context by the order's arity.
	 */
	protected void addIndexes(Iterable<IndexOrder> orders) throws IndexException {
		final Map<IndexOrder, SortedArray<?>> contiguousIndexes = Maps.newEnumMap(IndexOrder.class);

		// This pass fills contiguousIndexes with every file-backed array, so that the second pass
		// can derive non-file orders by sorting one of them.
		for (IndexOrder o : this.orders) {
			createSortedArray(o, contiguousIndexes);
		}

		for (IndexOrder o : orders) {
			if (o.isTertiary()) {
				IndexedCollection<Quad> arr = createSortedArray(o, contiguousIndexes);
				add(IndexUtils.createTertiaryIndex(arr, o));
			}
			else if (o.isBinary()) {
				IndexedCollection<Quad> arr = createSortedArray(o, contiguousIndexes);
				add(IndexUtils.createBinaryIndex(arr, o));
			}
			else if (o.isUnary()) {
				IndexedCollection<Triple> arr = createSortedArray(o, contiguousIndexes);
				add(IndexUtils.createUnaryIndex(arr, o));
			}
			else {
				// An order that is none of tertiary, binary or unary is taken to be the context
				// order, so the array is always requested for IndexOrder.C.
				IndexedCollection<ContextCount> contextIndex = createSortedArray(IndexOrder.C, contiguousIndexes);
				add(IndexUtils.createContextIndex(contextIndex));
			}
		}
	}


	/**
	 * Returns a fresh in-memory array when there is no directory, a sorted copy of an existing
	 * array for orders without a file, or a file-backed array that is also recorded in the map.
	 */
	private <T> SortedArray<T> createSortedArray(IndexOrder order, Map<IndexOrder, SortedArray<?>> sorted) {
		try {
			// bulk loading in-memory
			if (directory == null) {
				// In-memory arrays are not put into the map, so no later order is derived from
				// them.
				return MemIndexUtils.createArray(order);
			}
	
			if (!this.orders.contains(order)) {
				// find supplier order that the sort the subsequent order
				IndexOrder order_s = IndexUtils.selectOrder(sorted.keySet(), order, true);
				SortedArray<T> sortedArray_s = (SortedArray<T>) sorted.get(order_s);
				return sortedArray_s.sort(IndexUtils.getComparator(order));
			}
	
			// The file is named from the order's ordinal in two digits, e.g. ordinal 3 gives
			// "index.03", so the enum order fixes the file layout on disk.
			IOFile arrayFile = getIndexFile(directory, order);
			SortedArray<T> array = MemIndexUtils.createArray(arrayFile, order);
			sorted.put(order, array);
			return array;
		} catch (IOException ioe) {
			// push into unchecked exception
			throw new RuntimeException(ioe);
		}
	}

	@Override
	protected MutableTertiaryIndex createTertiaryIndex(IndexOrder order) throws IndexException, IOException {
		// Individual mutable indexes are not created here; they come from addIndexes or from
		// collections passed to the Builder.
		throw new UnsupportedOperationException();
	}

	@Override
	protected MutableBinaryIndex createBinaryIndex(IndexOrder order) throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected MutableUnaryIndex createUnaryIndex(IndexOrder order) throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected MutableContextIndex createContextIndex() throws IndexException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public BAData copy() {
		// The copy shares the directory and options but gets the indexes returned by
		// copyIndexes().
		return new BAData(directory, mOptions, copyIndexes());
	}

	@Override
	public String toString() {
		return "BA" + super.toString();
	}

	private static IOFile getIndexFile(final Directory directory, final IndexOrder order) {
		try {
			return directory.getFile(String.format("index.%02d", order.ordinal()), IOFile.Mode.READ_WRITE);
		} catch (IOException io) {
			throw new RuntimeException(io);
		}
	}

	/**
	 * For each entry of ORDERS, asks IndexUtils.selectOrder which configured order stands for it.
	 * The EnumSet drops repeats, so the result can hold fewer than eight orders.
	 */
	private static Set<IndexOrder> selectIndexOrders(Set<IndexOrder> orders) {
		Set<IndexOrder> selected = EnumSet.noneOf(IndexOrder.class);
		for (IndexOrder o : ORDERS) {
			// prefer indexes in the subsequent 
			IndexOrder subsequent = IndexUtils.selectOrder(orders, o, true);
			selected.add(subsequent);
		}
		return selected; 
	}

	/**
	 * Receives the collections built by the bulk loader and records which of them must be written
	 * to files.
	 */
	public static class Builder extends SingletonIndexData.Builder {

		private final Directory directory;
		private final Set<IndexOrder> orders;
		private final Set<IndexOrder> persistedOrders;

		public Builder(final Directory directory, Metadata options) {
			super(options);

			this.directory = directory;
			this.orders = options.get(IndexOptions.INDEX_STRATEGY).getOrders();
			// Without a directory nothing is persisted, so persistCollection becomes a no-op.
			this.persistedOrders = directory == null ? Collections.<IndexOrder> emptySet()
			                                        : selectIndexOrders(orders);
		}

		/**
		 * For a file-backed order, the collection must be a SortedArray. It is bound to its index
		 * file and the compressor for that order; other orders are left purely in memory.
		 */
		private <T> void persistCollection(IndexOrder order, IndexedCollection<T> array) {
			if (persistedOrders.contains(order)) {
				SortedArray<T> sorted = (SortedArray<T>) array;
				IOFile arrayFile = getIndexFile(directory, order);
				SortedDataCompressor dataZipper = IndexUtils.getCompression(order);
				sorted.makePersistable(arrayFile, dataZipper);
			}
		}

		@Override
		public MutableTertiaryIndex tertiary(IndexOrder order, IndexedCollection<Quad> values) {
			persistCollection(order, values);
			return super.tertiary(order, values);
		}
		
		@Override
		public MutableBinaryIndex binary(IndexOrder order, IndexedCollection<Quad> values) {
			persistCollection(order, values);
			return super.binary(order, values);
		}

		@Override
		public MutableUnaryIndex unary(IndexOrder order, IndexedCollection<Triple> values) {
			persistCollection(order, values);
			return super.unary(order, values);
		}

		@Override
		public MutableContextIndex context(IndexedCollection<ContextCount> values) {
			persistCollection(IndexOrder.C, values);
			return super.context(values);
		}

		@Override
		public BAData build() throws IndexException {
			// When no collections were added, falls back to the constructor that loads every array
			// from the directory.
			if (mIndexes.isEmpty()) {
				return new BAData(directory, mOptions);
			}
			return new BAData(directory, mOptions, mIndexes);
		}
	}
}
