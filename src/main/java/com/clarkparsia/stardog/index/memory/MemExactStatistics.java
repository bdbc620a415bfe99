package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.common.collect.Iterators2;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.statistics.ExactStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>An implementation of {@link com.clarkparsia.stardog.index.statistics.ExactStatistics} using arrays.</p>
 *
 */
final class MemExactStatistics extends ExactStatistics {
	
	/**
	 * Installs empty maps, three binary and then three unary, so queries before a rebuild see no
	 * statistics.
	 */
	MemExactStatistics(Index index) {
		super(index);
		
		// nothing to load as we obtain the statistics during bulk data load or a rebuild
		set(new ArrayBinaryStatsMap(),
			new ArrayBinaryStatsMap(),
			new ArrayBinaryStatsMap(),
			new ArrayUnaryStatsMap(),
			new ArrayUnaryStatsMap(),
			new ArrayUnaryStatsMap());
	}
	
	@Override
	public void close() {
		// nothing to close
	}
	
	@Override
	public void rebuild() throws IndexException {
		super.rebuild();
		final IndexConnection conn = getIndex().openConnection();
		try {
			// New maps are built so rebuilt statistics are not mixed with entries from the
			// previous build.
			build(conn.getReader(), new MemCountMap(), 
				new ArrayBinaryStatsMap(), new ArrayBinaryStatsMap(), new ArrayBinaryStatsMap(),
				new ArrayUnaryStatsMap(), new ArrayUnaryStatsMap(), new ArrayUnaryStatsMap());
		}
		finally {
			// Closed even when build throws.
			conn.close();
		}
	}
	
	@Singleton
	public static abstract class Factory implements SelectivityStatistics.Factory {}
	
	private static class ArrayUnaryStatsMap implements UnaryStatsMap {
		/**
		 * Used as temporary holding container until the map is finished
		 */
		private Set<UnaryStats> statsSet = Sets.newHashSet();
		
		/**
		 * When the map is finished, we populate this with stats in sorted order
		 */
		private UnaryStats[] sortedStats = new UnaryStats[0];
		
		@Override
		public void add(final UnaryStats stats) {
			// A set, so entries equal by equals() are kept once; the binary map below uses a list
			// and keeps duplicates.
			statsSet.add(stats);
		}
		
		@Override
		public void finish() {
			// Copies the staging set into a fresh array, sorts it by the stats' natural order and
			// then empties the set; later add() calls stay invisible until the next finish().
			this.sortedStats = new UnaryStats[statsSet.size()];
			
			int i = 0;
			for (UnaryStats stats : statsSet) {
				sortedStats[i++] = stats;
			}
			
			Arrays.sort(sortedStats);
			
			this.statsSet.clear();
		}

		@Override
		public UnaryStats get(final long s0) {
			// Only meaningful after finish(), because add() fills the staging set while
			// sortedStats stays as the last finished array; a negative search result means the
			// key is absent and yields null.
			final int idx = ArrayUtil.search(sortedStats, new UnaryStats(s0), 0, sortedStats.length, null);
			
			return idx < 0 
					 ? null
					 : sortedStats[idx]; 
		}
		
		@Override
		public Iterator<UnaryStats> iterator() {
			return Iterators2.forArray(sortedStats);
		}
		
		@Override
		public long size() {
			return sortedStats.length;
		}

		/**
		 * Empties only the staging set; the finished array, and so get() and size(), still reflect
		 * the last finish().
		 */
		@Override
		public void clear() {
			statsSet.clear();
		}
	}
	
	private static class ArrayBinaryStatsMap implements BinaryStatsMap {
		/**
		 * Used as temporary holding container until the map is finished
		 */
		private ArrayList<BinaryStats> statsList = Lists.newArrayList();
		
		/**
		 * When the map is finished, we populate this with stats in sorted order
		 */
		private BinaryStats[] sortedStats = new BinaryStats[0];
		
		@Override
		public void add(final BinaryStats stats) {
			statsList.add(stats);
		}
		
		@Override
		public void finish() {
			this.sortedStats = new BinaryStats[statsList.size()];
			
			int i = 0;
			for (BinaryStats stats : statsList) {
				sortedStats[i++] = stats;
			}
			
			Arrays.sort(sortedStats);
			
			this.statsList.clear();
		}

		@Override
		public BinaryStats get(final long s0, final long s1) {
			final int idx = ArrayUtil.search(sortedStats, new BinaryStats(s0, s1), 0, sortedStats.length, null);
			
			// negative values mean the key is not in the map
			return idx < 0 
				   ? null
				   : sortedStats[idx]; 
		}
		
		@Override
		public Iterator<BinaryStats> iterator() {
			return Iterators2.forArray(sortedStats);
		}
		
		@Override
		public long size() {
			return sortedStats.length;
		}

		@Override
		public void clear() {
			statsList.clear();
		}
	}
}
