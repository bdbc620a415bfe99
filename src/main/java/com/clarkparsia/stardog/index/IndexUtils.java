/*
 * Static helpers for the index layer. They close indexes, readers, writers and connections
 * quietly, and they build quads, triples, context counts and mutable index wrappers over
 * IndexedCollections. Count-merge functions add delta counts into binary, unary and context
 * collections and yield null when a count reaches zero. Other helpers pick an available IndexOrder
 * for a requested one and return the compressor and comparator that match an order's arity. A
 * private, always-empty, unmodifiable IndexedCollection backs the empty-index factories.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.store.compression.CindexCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.QuadCompressors;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.UnindexCompressor;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.util.BinaryFunction;
import com.clarkparsia.stardog.util.SkippingIterators;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Resource;
import org.openrdf.model.vocabulary.RDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Various utils and helper methods for using Stardog's indexes</p>
 *
 */
public final class IndexUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

	/**
	 * One instance shared by every element type through emptyCollection(); its comparator is null.
	 */
	private static final EmptyCollection<Object> EMPTY_COLLECTION = new EmptyCollection<Object>(null);

	private IndexUtils() {
		/* no creating */
	}

	/**
	 * Returns its argument unchanged.
	 */
	public static File getDataDir(File dataDir) {
		return dataDir;
	}

	/**
	 * A null argument is ignored. An IndexException is logged at warn level with only its message;
	 * unchecked exceptions still propagate. The three overloads below follow the same pattern.
	 */
	public static void closeQuietly(Index idx) {
		try {
			if (idx != null) {
				idx.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while closing an index quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
		}
	}

  public static void closeQuietly(IndexReader reader) {
		try {
			if (reader != null) {
				reader.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while closing a IndexReader quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
		}
	}

  public static void closeQuietly(IndexWriter writer) {
		try {
			if (writer != null) {
				writer.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while closing a IndexWriter quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
		}
	}

	public static void closeQuietly(IndexConnection c) {
		try {
			if (c != null) {
				c.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while closing a connection quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
		}
	}

	/**
	 * Looks up rdf:type statements in PSO order, fixing the predicate to the rdf:type id and the
	 * second position to the subject id. The Z of the first match is mapped back to a value. When
	 * the subject has several types, only the first one the iterator yields is returned; null
	 * means none was found.
	 */
	public static Resource typeOf(Resource value, IndexReader reader) throws IndexException{
		long subject = reader.getMappings().getID(value);

		Iterator<Quad> result = IteratorBuilder.create(reader, IndexOrder.PSO)
		                                       .first(reader.getMappings().getID(RDF.TYPE))
		                                       .second(subject)
		                                       .iterator();

		if (result.hasNext()) {
			return (Resource) reader.getMappings().getValue(result.next().getZ());
		}
		else {
			return null;	
		}
	}

	/**
	 * Create a new {@link ContextCount} object for tracking the total number of quads within a single context
	 */
	public static ContextCount contextCount(long count, long ctx) {
		return new ContextCountImpl(count, ctx);
	}

	public static Triple triple(long x, long y, long context) {
		return new TripleImpl(x, y, context);
	}

	public static Quad quad(long s, long p, long o, long c) {
		return new QuadImpl(s, p, o, c);
	}


	/**
	 * Ignores every add and remove event.
	 */
	public static <T> IndexListener<T> noopListener() {
		return new IndexListener<T>() {
			@Override
			public void added(T quad) {
			}

			@Override
			public void removed(T quad) {
			}
		};
	}

	/**
	 * Drains the iterator into one counter for the three given orders, then returns its finished
	 * counts.
	 */
	public static IndexCounts count(Iterator<Quad> iter, IndexOrder o1, IndexOrder o2, IndexOrder o3) {
		UpdatingIndexCounter counter = new UpdatingIndexCounter(o1, o2, o3);
		while (iter.hasNext()) {
			counter.added(iter.next());
		}

		return counter.finish();
	}

	public static MutableTertiaryIndex createTertiaryIndex(IndexedCollection<Quad> data, IndexOrder order) {
		return new MutableTertiaryIndexImpl(data, order);
	}

	public static MutableBinaryIndex createBinaryIndex(IndexedCollection<Quad> data, IndexOrder order) {
		return new MutableBinaryIndexImpl(data, order);
	}

	public static MutableUnaryIndex createUnaryIndex(IndexedCollection<Triple> data, IndexOrder order) {
		return new MutableUnaryIndexImpl(data, order);
	}

	public static MutableContextIndex createContextIndex(IndexedCollection<ContextCount> data) {
		return new MutableContextIndexImpl(data);
	}

	public static MutableUnaryIndex emptyUnaryIndex(IndexOrder order) {
		// Unlike emptyCollection(), each empty index gets its own EmptyCollection that carries the
		// comparator for the order. The three factories below do the same.
		return new MutableUnaryIndexImpl(IndexUtils.<Triple>emptyCollection(IndexComparators.Triples.get(order)), order);
	}

	public static MutableTertiaryIndex emptyTertiaryIndex(IndexOrder order) {
		return new MutableTertiaryIndexImpl(IndexUtils.<Quad>emptyCollection(IndexComparators.Quads.get(order)), order);
	}

	public static MutableBinaryIndex emptyBinaryIndex(IndexOrder order) {
		return new MutableBinaryIndexImpl(IndexUtils.<Quad>emptyCollection(IndexComparators.Quads.get(order)), order);
	}

	public static MutableContextIndex emptyContextIndex() {
		return new MutableContextIndexImpl(IndexUtils.<ContextCount>emptyCollection(IndexComparators.Contexts.get()));
	}

	/**
	 * Returns the shared instance under any element type; comparator() on it gives null.
	 */
	@SuppressWarnings("unchecked") public static <T> IndexedCollection<T> emptyCollection() {
		return (IndexedCollection<T>) EMPTY_COLLECTION;
	}

	public static <T> IndexedCollection<T> emptyCollection(Comparator<T> comparator) {
		return new EmptyCollection<T>(comparator);
	}

	public static <T> Predicate<T> sortedContains(SkippingIterable<T> iter) {
		return sortedContains(iter.iterator(), iter.comparator());
	}

	/**
	 * The predicate is stateful: last holds where the scan stopped, so inputs must arrive in
	 * ascending comparator order. For example, after a scan stops at 9, apply(6) compares below 9
	 * and returns false without scanning, while apply(9) returns true through comp == 0.
	 */
	public static <T> Predicate<T> sortedContains(final SkippingIterator<T> iter, final Comparator<T> comparator) {
		return new Predicate<T>() {

			T last = null;

			@Override
			public boolean apply(T input) {
				// Before the first scan, last is null, so comp is forced positive to trigger a
				// skipTo.
				int comp = last == null ? 1 : comparator.compare(input, last);
				if (comp < 0) {
					// already scanned past this value
					return false;
				}
				else if (comp == 0) {
					// already got to this value
					return true;
				}
				else {
					// need to scan
					last = iter.skipTo(input);
					// last is now null again, so the next call scans once more instead of
					// short-circuiting.
					if (last == null) {
						// nothing to scan, already finished
						return false;
					}
					else if (input.equals(last)) {
						return true;
					}
					else {
						// nothing matching found
						return false;
					}
				}
			}
		};
	}

	/**
	 * Splits the array into index ranges of size/partitions each, and the last range also takes
	 * the remainder. For example, size 10 with 3 partitions gives (0,3), (3,6) and (6,10). When
	 * size is smaller than partitions, chunk is 0, so every range but the last is empty. A
	 * partitions value of 0 throws ArithmeticException.
	 */
	public static <T> List<SkippingIterator<T>> partitionedIterators(SortedArray<T> data, final int partitions) {
		final int size = (int) data.size();
		final int chunk = size/partitions;

		List<SkippingIterator<T>> iters = Lists.newArrayList();

		for (int i = 0; i < partitions; i++) {
			final int start = i*chunk;

			iters.add(data.iterator(start, i == partitions-1 ? size : start+chunk));
		}

		return iters;
	}

	/**
	 * Adds the Z counts of two quads and keeps X, Y and the context of the first. When the counts
	 * cancel, as 3 and -3 do, it returns null instead of a zero-count quad.
	 */
	public static final BinaryFunction<Quad, Quad, Quad> BINARY_ADD_FUNCTION = new BinaryFunction<Quad, Quad, Quad>() {
		@Override
		public Quad apply(Quad quad, Quad quad1) {
			long count = quad.getZ() + quad1.getZ();
			return count == 0 ? null : quad(quad.getX(), quad.getY(), count, quad.getContext());
		}
	};

	/**
	 * Merges each delta quad into old through BINARY_ADD_FUNCTION and returns the result of
	 * old.apply.
	 */
	public static boolean updateBinaryCount(IndexedCollection<Quad> old, IndexedCollection<Quad> delta) throws IndexException {
		return old.apply(delta, BINARY_ADD_FUNCTION);
	}

	/**
	 * Same as the binary version, but the count is in Y and the result keeps X and the context of
	 * the first triple.
	 */
	public static final BinaryFunction<Triple, Triple, Triple> UNARY_ADD_FUNCTION = new BinaryFunction<Triple, Triple, Triple>() {
		@Override
		public Triple apply(Triple triple, Triple triple1) {
			long count = triple.getY() + triple1.getY();
			return count == 0 ? null : triple(triple.getX(), count, triple.getContext());
		}
	};

	public static boolean updateUnaryCount(IndexedCollection<Triple> old, IndexedCollection<Triple> delta) throws IndexException {
		return old.apply(delta, UNARY_ADD_FUNCTION);
	}

	/**
	 * Sums the counts of two context entries, keeping the first entry's context; a zero sum gives
	 * null.
	 */
	public static final BinaryFunction<ContextCount, ContextCount, ContextCount> CONTEXT_ADD_FUNCTION = new BinaryFunction<ContextCount, ContextCount, ContextCount>() {
		@Override
		public ContextCount apply(ContextCount quad, ContextCount quad1) {
			long count = quad.getCount() + quad1.getCount();
			return count == 0 ? null : contextCount(count, quad.getContext()); 
		}
	};

	public static boolean updateContextCount(IndexedCollection<ContextCount> old, IndexedCollection<ContextCount> delta) throws IndexException {
		return old.apply(delta, CONTEXT_ADD_FUNCTION);
	}

	/**
	 * Discards every added value and ignores close(); build() always throws
	 * UnsupportedOperationException.
	 */
	public static <T> BPlusTreeBuilder<T> noopBuilder() {
		return new BPlusTreeBuilder<T>() {
			@Override
			public void add(T value) throws IOException {

			}

			@Override
			public BPlusTree<T> build() throws IOException {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() throws IOException {

			}
		};
	}

  /**
   * Uses strict selection. The assert only fires with assertions enabled; otherwise a missing
   * order reaches IteratorBuilder.create as null.
   */
  public static IteratorBuilder selectIterator(final IndexReader reader, final IndexOrder order) {
    final IndexOrder selected = selectOrder(reader, order);

    assert selected != null : "Index order not found for " + order + " in " + reader.getOrders();

    return IteratorBuilder.create(reader, selected);
  }

  public static IteratorBuilder selectIterator(final IndexReader reader, final IndexOrder order, boolean relaxed) {
    final IndexOrder selected = selectOrder(reader, order, relaxed);

    assert selected != null : "Index order not found for " + order + " in " + reader.getOrders();

    return IteratorBuilder.create(reader, selected);
  }

  public static IndexOrder selectOrder(final IndexReader reader, final IndexOrder order) {
    return selectOrder(reader.getOrders(), order, false);
  }

  public static IndexOrder selectOrder(final IndexReader reader, final IndexOrder order, boolean relaxed) {
    return selectOrder(reader.getOrders(), order, relaxed);
  }

  /**
   * Tries candidates in this order: the exact order, then the same order with its context flipped.
   * Only when relaxed, it then tries any tertiary order for a tertiary request, and for a binary
   * request the binary flip followed by the binary flip with the context flipped. It returns null
   * when nothing matches.
   */
  public static IndexOrder selectOrder(final Set<IndexOrder> orders, final IndexOrder order, final boolean relaxed) {
    // FIXME: do this better! selectivity?
    // first try for a reasonable exact match

    if (orders.contains(order)) {
      return order;
    }
    else if (orders.contains(order.flipContext())) {
      return order.flipContext();
    }
    else if (relaxed) {  
      // first prefer flipping context over changing stores
      if (order.isTertiary()) {
        // Picks whichever tertiary order the set yields first, so the result depends on the set's
        // iteration order.
        for (IndexOrder tertiary : orders) {
          if (tertiary.isTertiary() && orders.contains(tertiary)) {
            return tertiary;
          }
        }
      }
      if (order.isBinary()) {
        if (orders.contains(order.flipBinary())) {
          return order.flipBinary();
        }
        else if (orders.contains(order.flipBinary().flipContext())) {
          return order.flipBinary().flipContext();
        }
      }
    }

    return null;
  }

  @SuppressWarnings( "unchecked" )
  public static <T> SortedDataCompressor<T> getCompression(IndexOrder order) {
    // The arity picks the compressor family: 0 for context counts, 1 for unary triples, and 2 or 3
    // for quads keyed by the order. T must match that element type, because the cast is unchecked.
    switch (order.getArity()) {
      case 0:
        return (SortedDataCompressor<T>) CindexCompressor.sorted();
      case 1:
        return (SortedDataCompressor<T>) UnindexCompressor.sorted();
      case 2:
        return (SortedDataCompressor<T>) QuadCompressors.createSortedCompressor(order);
      case 3:
        return (SortedDataCompressor<T>) QuadCompressors.createSortedCompressor(order);
    }

    // Reached only for an arity outside 0 to 3.
    throw new AssertionError("Invalid order: " + order);
  }

  @SuppressWarnings( "unchecked" )
  public static <T> Comparator<T> getComparator(IndexOrder order) {
    // Arity maps to comparators the same way getCompression maps to compressors: contexts,
    // triples, then quads for both 2 and 3.
    switch (order.getArity()) {
      case 0:
        return (Comparator<T>) IndexComparators.Contexts.get();
      case 1:
        return (Comparator<T>) IndexComparators.Triples.get(order);
      case 2:
        return (Comparator<T>) IndexComparators.Quads.get(order);
      case 3:
        return (Comparator<T>) IndexComparators.Quads.get(order);
    }

    throw new AssertionError("Invalid order: " + order);

  }

  /**
   * Every read returns empty, 0, null or false, and every mutation throws
   * UnsupportedOperationException. copy() returns the same instance and persist() does nothing.
   */
  private static class EmptyCollection<T> implements IndexedCollection<T> {

		private final Comparator<T> comparator;

		private EmptyCollection(Comparator<T> comp) {
			this.comparator = comp;
		}

		@Override
		public List<SkippingIterator<T>> partitionedIterators(int partitions) {
			// Returns an empty list whatever partitions is, not one empty iterator per partition.
			return Collections.emptyList();
		}

		@Override
		public IndexedCollection<T> copy() {
			return this;
		}

		@Override
		public Comparator<T> comparator() {
			return comparator;
		}

		@Override
		public long size() {
			return 0;
		}

		@Override
		public SkippingIterator<T> iterator() {
			return SkippingIterators.emptyIterator();
		}

		@Override
		public SkippingIterator<T> iterator(T from) {
			return SkippingIterators.emptyIterator();
		}

		@Override
		public SkippingIterator<T> iterator(T from, T to) {
			return SkippingIterators.emptyIterator();
		}

		@Override
		public boolean insert(T key) throws IndexException {
			throw new UnsupportedOperationException("This collection is unmodifiable");
		}

		@Override
		public T get(T key) throws IndexException {
			return null;
		}

		@Override
		public boolean delete(T key) throws IndexException {
			throw new UnsupportedOperationException("This collection is unmodifiable");
		}

		@Override
		public boolean contains(T key) throws IndexException {
			return false;
		}

		@Override
		public void clear() throws IndexException {
			throw new UnsupportedOperationException("This collection is unmodifiable");
		}

		@Override
		public boolean applyChanges(IndexedCollection<T> toAdd, IndexedCollection<T> toRemove) throws IndexException {
			throw new UnsupportedOperationException("This collection is unmodifiable");
		}

		@Override
		public boolean apply(T delta, BinaryFunction<T, T, T> updateFunction) {
			throw new UnsupportedOperationException("This collection is unmodifiable");
		}

		@Override
		public boolean apply(IndexedCollection<T> delta, BinaryFunction<T, T, T> updateFunction) {
			throw new UnsupportedOperationException("This collection is unmodifiable");
		}

		@Override
		public void persist() throws IndexException {
			// noop
		}
	}
}
