/*
 * Exact selectivity statistics kept on disk in six sorted B+ trees plus a totals page. rebuild
 * opens an index connection and runs the base rebuild. buildStatistics then wipes both page
 * managers, allocates thirteen stats pages, creates three pair-keyed and three single-key sorted
 * tree builders, wraps them as stats maps for the base build, and writes the totals last. Builder
 * maps stream entries into a SortedBPlusTreeBuilder and only obtain their tree at finish, whereas
 * the plain maps wrap a tree they are given. Both compressors store an entry as a fixed count of
 * variable-length longs.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.btree.SortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.statistics.ExactStatistics;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.util.ComparableComparator;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute and maintain the selectivity statistics on-disk.
 * 
 */
final class DiskExactStatistics extends ExactStatistics {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DiskExactStatistics.class);
	
	/**
	 * indexPages receives the tree nodes of all six builders; statsPages holds the totals page and
	 * the trees' root pages.
	 */
	private PageManager indexPages;
	private PageManager statsPages;

	public DiskExactStatistics(Index theIndex, PageManager theIndexPages, PageManager theStatsPages) {
		super(theIndex);
		indexPages = theIndexPages;
		statsPages = theStatsPages;
	}

	/**
	 * Nothing is released; the page managers passed to the constructor are not closed here.
	 */
	@Override
	public void close() {
	}

	@Override
	public void rebuild() throws IndexException {
		try{
			// The connection is closed in finally whatever the rebuild does, and IOExceptions are
			// rethrown as IndexException.
			IndexConnection connection = getIndex().openConnection();
			IndexReader reader = connection.getReader();
			
			try {
				super.rebuild();
				
				buildStatistics(reader);
			} finally {
				connection.close();
			}
		} catch (IOException e) {
			throw new IndexException("Unable to rebuild statistics",e);
		}
	}

	private void buildStatistics(IndexReader reader) throws IOException {
		
		// Both managers are wiped first, so each rebuild discards earlier trees and totals before
		// pages are allocated again.
		statsPages.clear();
		indexPages.clear();
		
		// page 0 holds the totals, pages 1-12 the roots of the six trees
		for (int i = 0; i < 13; i++) {
			statsPages.newPage();
		}
		
		// Each builder takes two consecutive stats pages as its roots (1-2, 3-4, 5-6 here), writes
		// nodes into the shared indexPages and compares entries with ComparableComparator.
		SortedBPlusTreeBuilder<BinaryStats> soStatsBuilder = new SortedBPlusTreeBuilder<BinaryStats>(indexPages, statsPages.getPage(1), statsPages.getPage(2),new BinaryStatsCompressor(), new ComparableComparator<BinaryStats>());
		SortedBPlusTreeBuilder<BinaryStats> spStatsBuilder = new SortedBPlusTreeBuilder<BinaryStats>(indexPages, statsPages.getPage(3), statsPages.getPage(4),new BinaryStatsCompressor(), new ComparableComparator<BinaryStats>());
		SortedBPlusTreeBuilder<BinaryStats> psStatsBuilder = new SortedBPlusTreeBuilder<BinaryStats>(indexPages, statsPages.getPage(5), statsPages.getPage(6),new BinaryStatsCompressor(), new ComparableComparator<BinaryStats>());

		// The single-key builders continue with pages 7-8, 9-10 and 11-12, the last pages
		// allocated above.
		SortedBPlusTreeBuilder<UnaryStats> poSBuilder = new SortedBPlusTreeBuilder<UnaryStats>(indexPages, statsPages.getPage(7), statsPages.getPage(8),new UnaryStatsCompressor(), new ComparableComparator<UnaryStats>());
		SortedBPlusTreeBuilder<UnaryStats> poOBuilder = new SortedBPlusTreeBuilder<UnaryStats>(indexPages, statsPages.getPage(9), statsPages.getPage(10),new UnaryStatsCompressor(), new ComparableComparator<UnaryStats>());
		SortedBPlusTreeBuilder<UnaryStats> poPBuilder = new SortedBPlusTreeBuilder<UnaryStats>(indexPages, statsPages.getPage(11), statsPages.getPage(12),new UnaryStatsCompressor(), new ComparableComparator<UnaryStats>());
		
		try {
			// The maps are passed in the order of the builders above, after a MemCountMap.
			build(reader, new MemCountMap(), new BinaryStatsBuilderMap(soStatsBuilder), new BinaryStatsBuilderMap(spStatsBuilder), new BinaryStatsBuilderMap(psStatsBuilder), new UnaryStatsBuilderMap(poSBuilder), new UnaryStatsBuilderMap(poOBuilder), new UnaryStatsBuilderMap(poPBuilder));
		} catch (IndexException e) {
			// Wrapped as IOException here and again as IndexException by rebuild.
			throw new IOException(e);
		}
		
		// Written only after all trees are built, so a failure above leaves page 0 unwritten.
		writeTotals(statsPages.getPage(0));
	}
	
	private void writeTotals(Page page) throws IOException {
		// Ten doubles in fixed order, total cardinality then the nine unbounded values from SS to
		// OO; whatever reads page 0 must follow the same order.
		FlushableByteWriter w = page.write();
		
		w.writeDouble(totalCardinality);
		w.writeDouble(unboundedStats.SS);
		w.writeDouble(unboundedStats.SP);
		w.writeDouble(unboundedStats.SO);
		w.writeDouble(unboundedStats.PS);
		w.writeDouble(unboundedStats.PP);
		w.writeDouble(unboundedStats.PO);
		w.writeDouble(unboundedStats.OS);
		w.writeDouble(unboundedStats.OP);
		w.writeDouble(unboundedStats.OO);

		w.flush();
	}
	
	/**
	 * Stats map over an existing B+ tree; insert, get and clear failures are logged rather than
	 * thrown, with get then returning null.
	 */
	private static class DiskBinaryStatsMap implements BinaryStatsMap {

		protected BPlusTree<BinaryStats> tree;
		protected BinaryStats last = null;

		public DiskBinaryStatsMap(BPlusTree<BinaryStats> tree) {
			this.tree = tree;
		}
		
		/**
		 * Leaves tree null for subclasses that set it in finish, so get, iterator and size need
		 * finish to have run first.
		 */
		protected DiskBinaryStatsMap() {
		}

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.statistics.ExactStatistics.BinaryStatsMap#add(com.clarkparsia.stardog.index.statistics.ExactStatistics.BinaryStats)
		 */
		@Override
		public void add(BinaryStats stats) {
			
			try {
				if (last != null && last.compareTo(stats) > 0) {
					System.err.println("Shit not ordered!");
				}
				
				tree.insert(stats);
			} catch (IndexException e) {
				LOGGER.warn("Problem while adding statistics ",e);
			}
		}

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.statistics.ExactStatistics.BinaryStatsMap#finish()
		 */
		@Override
		public void finish() {
			try {
				// Any persist failure, checked or unchecked, is logged and not rethrown.
				tree.persist();
			} catch (Exception e) {
				LOGGER.warn("Problem while persisting statistics ",e);
			}
		}

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.statistics.ExactStatistics.BinaryStatsMap#get(long, long)
		 */
		@Override
		public BinaryStats get(long key1, long key2) {
			try {
				return tree.get(new BinaryStats(key1, key2));
			} catch (IndexException e) {
				LOGGER.warn("Problem while getting statistics ",e);
				return null;
			}
		}

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.statistics.ExactStatistics.BinaryStatsMap#iterator()
		 */
		@Override
		public Iterator<BinaryStats> iterator() {
			return tree.iterator();
		}

		@Override
		public long size() {
			return tree.size();
		}
		
		@Override
		public void clear() {
			try {
				tree.clear();
			} catch (IndexException e) {
				LOGGER.warn("Problem while clearing the statistics",e);
			}
		}
	}

	/**
	 * Single-key counterpart of DiskBinaryStatsMap, with the same log-and-continue error handling.
	 */
	private static class DiskUnaryStatsMap implements UnaryStatsMap {

		protected BPlusTree<UnaryStats> tree;

		public DiskUnaryStatsMap(BPlusTree<UnaryStats> tree) {
			this.tree = tree;
		}
		
		protected DiskUnaryStatsMap() {
		}

		@Override
		public void add(UnaryStats stats) {
			try {
				tree.insert(stats);
			} catch (IndexException e) {
				LOGGER.warn("Problem while adding statistics ",e);
			}
		}

		@Override
		public void finish() {
			try {
				tree.persist();
			} catch (Exception e) {
				LOGGER.warn("Problem while persisting statistics ",e);
			}
		}

		@Override
		public UnaryStats get(long key) {
			try {
				return tree.get(new UnaryStats(key));
			} catch (IndexException e) {
				LOGGER.warn("Problem while getting statistics ",e);
				return null;
			}
		}

		@Override
		public Iterator<UnaryStats> iterator() {
			return tree.iterator();
		}

		@Override
		public long size() {
			return tree.size();
		}
		
		@Override
		public void clear() {
			try {
				tree.clear();
			} catch (IndexException e) {
				LOGGER.warn("Problem while clearing the statistics",e);
			}
		}
	}
	
	/**
	 * Routes entries through the sorted builder rather than the tree; finish builds the tree,
	 * after which the inherited get, iterator and size use it.
	 */
	private static class BinaryStatsBuilderMap extends DiskBinaryStatsMap {

		private final SortedBPlusTreeBuilder<BinaryStats> builder;

		public BinaryStatsBuilderMap(SortedBPlusTreeBuilder<BinaryStats> builder) {
			this.builder = builder;
		}

		@Override
		public void add(BinaryStats stats) {
			try {
				// A failed add is only logged, so the built tree lacks that entry.
				builder.add(stats);
			} catch (IOException e) {
				LOGGER.warn("Problem while adding statistics ",e);
			}
		}

		@Override
		public void finish() {
			try {
				// If build throws, tree stays null and the failure is propagated.
				tree = builder.build();
			} catch (IOException e) {
				LOGGER.warn("Problem while loading statistics ",e);
				// Unlike the parent's finish, this escapes build and rebuild as an unchecked
				// exception, bypassing the IOException-to-IndexException wrapping.
				throw new RuntimeException("Problem while loading statistics", e);
			}
		}
	}
	
	/**
	 * Single-key version of BinaryStatsBuilderMap: entries go to the builder, and finish sets the
	 * tree or throws unchecked.
	 */
	private static class UnaryStatsBuilderMap extends DiskUnaryStatsMap {

		private final SortedBPlusTreeBuilder<UnaryStats> builder;

		public UnaryStatsBuilderMap(SortedBPlusTreeBuilder<UnaryStats> builder) {
			this.builder = builder;
		}

		@Override
		public void add(UnaryStats stats) {
			try {
				builder.add(stats);
			} catch (IOException e) {
				LOGGER.warn("Problem while adding statistics ",e);
			}
		}

		@Override
		public void finish() {
			try {
				// As in the pair case, tree stays null when build throws.
				tree = builder.build();
			} catch (IOException e) {
				LOGGER.warn("Problem while loading statistics ",e);
				throw new RuntimeException("Problem while loading statistics", e);
			}
		}
	}
	
	/**
	 * Entries are written as a plain sequence of variable-length longs with no header, so
	 * decompression must read the same count in the same order.
	 */
	private static abstract class StatsCompressor<T> extends AbstractUnsortedDataCompressor<T> implements SortedDataCompressor<T> {

		protected void writeVLongs(ByteWriter w, long... longs) throws IOException {
			for (long l : longs)
				w.writeVLong(l);
		}
		
	}
	
	private static class BinaryStatsCompressor extends StatsCompressor<BinaryStats> {

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor#array(int)
		 */
		@Override
		protected BinaryStats[] array(int size) {
			return new BinaryStats[size];
		}
		
		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor#compressTo(com.clarkparsia.stardog.io.ByteWriter, java.lang.Object)
		 */
		@Override
		protected void compressTo(ByteWriter w, BinaryStats item) throws IOException {
			// decompressFrom reads these five values back in this order and passes them to the
			// BinaryStats constructor.
			writeVLongs(w, item.x, item.y, item.zSubj, item.zPred, item.zObj);
		}

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor#decompressFrom(com.clarkparsia.stardog.io.ByteReader)
		 */
		@Override
		protected BinaryStats decompressFrom(ByteReader r) throws IOException {
			return new BinaryStats(r.readVLong(), r.readVLong(), r.readVLong(), r.readVLong(), r.readVLong());
		}
		
		@Override
		public int compressedMinSize() {
			return 5; // we always have 5 vlongs
		}

		@Override
		public int uncompressedSize() {
			// Five plain longs of 8 bytes each: 5 × 8 = 40; compressedMaxSize reports the same
			// figure.
			return 40;
		}

		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}
	
/**
 * Same scheme as BinaryStatsCompressor, with seven values per entry instead of five.
 */
private static class UnaryStatsCompressor extends StatsCompressor<UnaryStats> {

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor#array(int)
		 */
		@Override
		protected UnaryStats[] array(int size) {
			return new UnaryStats[size];
		}
		
		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor#compressTo(com.clarkparsia.stardog.io.ByteWriter, java.lang.Object)
		 */
		@Override
		protected void compressTo(ByteWriter w, UnaryStats item) throws IOException {
			// Written in the order in which decompressFrom reads them back into the UnaryStats
			// constructor.
			writeVLongs(w, item.x, item.ySubj, item.yPred, item.yObj, item.zSubj, item.zPred, item.zObj); 
		}

		/* (non-Javadoc)
		 * @see com.clarkparsia.stardog.index.disk.store.compression.AbstractUnsortedDataCompressor#decompressFrom(com.clarkparsia.stardog.io.ByteReader)
		 */
		@Override
		protected UnaryStats decompressFrom(ByteReader r) throws IOException {
			return new UnaryStats(r.readVLong(), r.readVLong(), r.readVLong(), r.readVLong(), r.readVLong(), r.readVLong(), r.readVLong());
		}

		@Override
		public int compressedMinSize() {
			return 7; // we always have 7 vlongs
		}

		@Override
		public int uncompressedSize() {
			// Seven plain longs of 8 bytes each: 7 × 8 = 56.
			return 56;
		}

		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}
}
