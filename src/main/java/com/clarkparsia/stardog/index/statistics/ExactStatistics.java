/*
 * Computes exact join-selectivity statistics for a triple index and stores them in six maps. build
 * first merges the S, P and O unary indexes into a per-id count map of packed counts (see Count),
 * together with the all-unbound Stats. It then runs six parallel tasks that read that count map:
 * three scan tertiary indexes into BinaryStatsMaps, and three scan pairs of binary indexes into
 * UnaryStatsMaps. getJoinSelectivity chooses the pattern with the smaller estimated cardinality,
 * looks up its Stats according to which positions are bound, and caps the product of the two
 * cardinalities by each matching position pair. write and read persist everything in one fixed
 * order, and read refills maps that were installed beforehand with set.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.util.concurrent.ParallelTaskExecutor;
import com.clarkparsia.stardog.dht.DiskHashTable;
import com.clarkparsia.stardog.dht.HashFunctions;
import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.dht.impl.PagedDiskHashTableBuilder;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformer;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformers;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Persistable;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.clarkparsia.stardog.util.SizeFunctions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exact selectivity statistics computed from the unary, binary and tertiary
 * indexes of the database.
 */
public abstract class ExactStatistics extends AbstractStatistics implements SelectivityStatistics {

	protected static final Logger LOGGER = LoggerFactory.getLogger(ExactStatistics.class);

	/**
	 * Binary stats keyed by (predicate, subject), built from the PSO index and summing the counts
	 * of the objects under each pair; statsFor reads it when subject and predicate are bound.
	 */
	protected BinaryStatsMap PS;

	/**
	 * Keyed by (predicate, object), built from POS and summing the counts of the subjects under
	 * each pair.
	 */
	protected BinaryStatsMap PO;

	/**
	 * Keyed by (subject, object), built from SOP and summing the counts of the predicates under
	 * each pair.
	 */
	protected BinaryStatsMap SO;

	/**
	 * Per-subject stats: the y sums run over the predicates in the SP index, the z sums over the
	 * objects in the SO index.
	 */
	protected UnaryStatsMap S;

	/**
	 * Per-predicate stats: y sums over subjects (PS index), z sums over objects (PO index).
	 */
	protected UnaryStatsMap P;

	/**
	 * Per-object stats: y sums over subjects (OS index), z sums over predicates (OP index).
	 */
	protected UnaryStatsMap O;

	/**
	 * Sums, over all ids, of the products of their subject, predicate and object counts; statsFor
	 * uses it when no position of a pattern is bound.
	 */
	protected Stats unboundedStats;

	/**
	 * Reader size at build time, or the value read back; a value below 1 makes getJoinSelectivity
	 * return 1.0.
	 */
	protected long totalCardinality;

	/**
	 * Created in build and shared by the count-map walk and all six parallel tasks, so it must
	 * exist before CountMapBuilder is constructed.
	 */
	private ProgressMonitor progressMonitor;

	protected ExactStatistics(Index index) {
		super(index);
	}

	/**
	 * Installs the six maps. read clears and refills these same maps in place, so this must be
	 * called before read.
	 */
	protected void set(BinaryStatsMap ps, BinaryStatsMap po, BinaryStatsMap so, UnaryStatsMap s, UnaryStatsMap p, UnaryStatsMap o) {
		this.PS = ps;
		this.PO = po;
		this.SO = so;
		this.S = s;
		this.P = p;
		this.O = o;
	}

	/**
	 * Computes the statistics from all the indexes of the given reader.
	 */
	protected void build(IndexReader reader, CountMap counts, BinaryStatsMap PSO, BinaryStatsMap POS, BinaryStatsMap SOP,
	                     UnaryStatsMap S, UnaryStatsMap P, UnaryStatsMap O) throws IndexException {

		// These three sums, plus the two below, only set the length of the progress monitor that
		// the walk and the tasks report to.
		long sSize = reader.getUnaryIndex(IndexOrder.S).size() + reader.getUnaryIndex(IndexOrder.P).size() + reader.getUnaryIndex(IndexOrder.O).size();
		long tSize = reader.getTertiaryIndex(IndexOrder.SOP).size() + reader.getTertiaryIndex(IndexOrder.PSO).size() + reader.getTertiaryIndex(IndexOrder.POS)
		                   .size();
		long bSize = reader.getBinaryIndex(IndexOrder.SP).size() + reader.getBinaryIndex(IndexOrder.SO).size() + reader.getBinaryIndex(IndexOrder.PS).size()
		             + reader.getBinaryIndex(IndexOrder.PO).size() + reader.getBinaryIndex(IndexOrder.OS).size() + reader.getBinaryIndex(IndexOrder.OP).size();

		long total = sSize + tSize + bSize;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Task length: %s (%s %s %s)", Numbers.readable(total), Numbers.readable(sSize), Numbers.readable(tSize), Numbers.readable(bSize)));
		}

		// Must be created before CountMapBuilder, because its constructor already reports
		// progress.
		progressMonitor = ProgressMonitor.create("Computing statistics", total, System.out);

		unboundedStats = new ExactStatistics.Stats();

		// The count map must be complete before any task starts, because every binary and unary
		// task decodes ids through it.
		new CountMapBuilder(reader).build(counts, unboundedStats);

		LOGGER.debug("Finished building {}", counts);

		ParallelTaskExecutor tasks = new ParallelTaskExecutor();

		try {
			// The three binary tasks and three unary tasks run concurrently; they touch the count
			// map only through get, and each writes its own map.
			Future<BinaryStatsMap> so = tasks.submit(new BuildBinaryStats(SOP, reader, IndexOrder.SOP, counts));
			Future<BinaryStatsMap> ps = tasks.submit(new BuildBinaryStats(PSO, reader, IndexOrder.PSO, counts));
			Future<BinaryStatsMap> po = tasks.submit(new BuildBinaryStats(POS, reader, IndexOrder.POS, counts));

			Future<UnaryStatsMap> s = tasks.submit(new BuildUnaryStats(S, reader, IndexOrder.SP, IndexOrder.SO, counts));
			Future<UnaryStatsMap> p = tasks.submit(new BuildUnaryStats(P, reader, IndexOrder.PS, IndexOrder.PO, counts));
			Future<UnaryStatsMap> o = tasks.submit(new BuildUnaryStats(O, reader, IndexOrder.OS, IndexOrder.OP, counts));

			// Waits for all six tasks; a failure inside a task surfaces from get below and is
			// wrapped as IndexException.
			tasks.waitUntilComplete();

			LOGGER.debug("Finished stats {}", counts);

			SO = so.get();
			PS = ps.get();
			PO = po.get();

			// The parameters S, P and O shadow the fields, so the fields are assigned through
			// this.
			this.S = s.get();
			this.P = p.get();
			this.O = o.get();

		}
		catch (Exception e) {
			throw new IndexException(e);
		}
		finally {
			// Shuts the executor down whether the tasks succeeded or failed.
			tasks.shutdown();
		}

		totalCardinality = reader.size();

		progressMonitor.stop();
	}
	
	public void rebuild() throws IndexException {}

	@Override
	public PropertyStatistics getPropertyStatistics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectStatistics getObjectStatistics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getCardinality(Collection<PlanNode> nodes) throws IndexException {
		// Logs a warning and returns 0, whatever nodes are passed.
		LOGGER.warn("Exact statistics isn't supposed to be used any more");
		return 0;
	}

	/**
	 * Estimates the selectivity of joining the two given patterns from their
	 * cardinalities and the position statistics of the smaller one.
	 */
	public double getJoinSelectivity(Variable joinVariable, Variable f1, Variable f2, long[] c1, Variable f3, Variable f4, Variable f5, long[] c2)
			throws IndexException {

		// The connection is closed in the finally block on every return path, including the early
		// 1.0 and 0 returns.
		IndexConnection cxn = getIndex().openConnection();

		try {
			final IndexReader reader = cxn.getReader();

			// An empty database yields selectivity 1.0 without estimating either pattern.
			if (totalCardinality < 1) {
				return 1.0;
			}

			double card1 = EstimateCardinality.getCardinality(reader, joinVariable, f1, f2, c1);
			double card2 = EstimateCardinality.getCardinality(reader, f3, f4, f5, c2);

			// A pattern with no matches makes the join empty, so the selectivity is 0.
			if (card1 == 0 || card2 == 0) {
				return 0;
			}
			else if (card1 <= card2) {
				return selectivityWithStats(card1, joinVariable, f1, f2, card2, f3, f4, f5);
			}
			else {
				return selectivityWithStats(card2, f3, f4, f5, card1, joinVariable, f1, f2);
			}
		}
		finally {
			cxn.close();
		}
	}

	/**
	 * Starts from card1 * card2 as an upper bound on the join size, lowers it with each applicable
	 * position statistic, and divides back by the product, giving a value between 0 and 1.
	 * Example: card1 = 10, card2 = 100 and a shared unbound subject variable with s.SS = 50 gives
	 * min(1000, 50) / 1000 = 0.05; with no matching variable pair the result stays 1.0.
	 */
	private double selectivityWithStats(double card1, Variable v1, Variable f1, Variable f2, double card2, Variable v2, Variable f3, Variable f4) {

		double sel = card1 * card2;

		// Null when the first pattern's bound values have no recorded stats; then only the plain
		// product is used.
		final Stats s = statsFor(v1, f1, f2);

		if (s != null) {

			// Each call pairs one position of the first pattern with one of the second and passes
			// the remaining two positions of each; the bound used is the stats field named
			// first-pattern position, then second-pattern position.
			sel = minCardinality(sel, s.SS, card1, card2, v1, v2, f1, f2, f3, f4);
			sel = minCardinality(sel, s.SP, card1, card2, v1, f3, f1, f2, v2, f4);
			sel = minCardinality(sel, s.SO, card1, card2, v1, f4, f1, f2, v2, f3);

			sel = minCardinality(sel, s.PS, card1, card2, f1, v2, v1, f2, f3, f4);
			sel = minCardinality(sel, s.PP, card1, card2, f1, f3, v1, f2, v2, f4);
			sel = minCardinality(sel, s.PO, card1, card2, f1, f4, v1, f2, v2, f3);

			sel = minCardinality(sel, s.OS, card1, card2, f2, v2, v1, f1, f3, f4);
			sel = minCardinality(sel, s.OP, card1, card2, f2, f3, v1, f1, v2, f4);
			sel = minCardinality(sel, s.OO, card1, card2, f2, f4, v1, f1, v2, f3);
		}

		return sel / (card1 * card2);
	}

	private double minCardinality(double sel, double entry, double card1, double card2, Variable v1, Variable v2, Variable f1, Variable f2, Variable f3, Variable f4) {
		// Applies only when both join positions are unbound and carry the same variable name.
		// Beyond the stats entry, the join cannot exceed card2 if the first pattern's other two
		// positions are bound, nor card1 if the second pattern's other two are bound.
		if (!v1.hasValue() && !v2.hasValue() && v1.getName() == v2.getName()) {
			sel = Math.min(sel, entry);
			if (f1.hasValue() && f2.hasValue()) {
				sel = Math.min(sel, card2);
			}
			if (f3.hasValue() && f4.hasValue()) {
				sel = Math.min(sel, card1);
			}
		}
		return sel;
	}

	/**
	 * Finds the stats for the pattern with the given subject, predicate and object.
	 * Returns empty stats if all three are bound, the unbounded stats if none is
	 * bound, and null if no stats are recorded for the bound values.
	 */
	private Stats statsFor(Variable s, Variable p, Variable o) {

		final Stats stats = new Stats();

		if (s.hasValue()) {
			if (p.hasValue()) {
				if (o.hasValue()) {
					// A zero Stats; minCardinality never consults it, because no position of the
					// first pattern is unbound.
					return stats;
				}

				// PS is keyed predicate first; only the object is free, so the z sums fill the O*
				// fields.
				BinaryStats binaryStats = PS.get(p.getIndex(), s.getIndex());
				if (binaryStats == null) {
					return null;
				}
				stats.OS = binaryStats.zSubj;
				stats.OP = binaryStats.zPred;
				stats.OO = binaryStats.zObj;
				return stats;
			}
			else if (o.hasValue()) {
				// Only the predicate is free, so only the P* fields are filled.
				BinaryStats binaryStats = SO.get(s.getIndex(), o.getIndex());
				if (binaryStats == null) {
					return null;
				}
				stats.PS = binaryStats.zSubj;
				stats.PP = binaryStats.zPred;
				stats.PO = binaryStats.zObj;
				return stats;
			}
			else {
				// Predicate and object are free: the y sums (over predicates) fill P* and the z
				// sums (over objects) fill O*.
				UnaryStats unaryStats = S.get(s.getIndex());
				if (unaryStats == null) {
					return null;
				}
				stats.PS = unaryStats.ySubj;
				stats.PP = unaryStats.yPred;
				stats.PO = unaryStats.yObj;
				stats.OS = unaryStats.zSubj;
				stats.OP = unaryStats.zPred;
				stats.OO = unaryStats.zObj;
				return stats;
			}
		}
		else if (p.hasValue()) {
			if (o.hasValue()) {
				BinaryStats binaryStats = PO.get(p.getIndex(), o.getIndex());
				if (binaryStats == null) {
					return null;
				}
				stats.SS = binaryStats.zSubj;
				stats.SP = binaryStats.zPred;
				stats.SO = binaryStats.zObj;
				return stats;
			}
			else {

				// Subject and object are free: the y sums (over subjects) fill S* and the z sums
				// (over objects) fill O*.
				UnaryStats unaryStats = P.get(p.getIndex());
				if (unaryStats == null) {
					return null;
				}
				stats.SS = unaryStats.ySubj;
				stats.SP = unaryStats.yPred;
				stats.SO = unaryStats.yObj;
				stats.OS = unaryStats.zSubj;
				stats.OP = unaryStats.zPred;
				stats.OO = unaryStats.zObj;
				return stats;
			}
		}
		else if (o.hasValue()) {
			// Subject and predicate are free: the y sums fill S* and the z sums fill P*.
			UnaryStats unaryStats = O.get(o.getIndex());
			if (unaryStats == null) {
				return null;
			}
			stats.SS = unaryStats.ySubj;
			stats.SP = unaryStats.yPred;
			stats.SO = unaryStats.yObj;
			stats.PS = unaryStats.zSubj;
			stats.PP = unaryStats.zPred;
			stats.PO = unaryStats.zObj;
			return stats;
		}
		else {
			return unboundedStats;
		}
	}

	/**
	 * Maps one id to its UnaryStats. getUnaryStats and readUnaryStats call add per entry and then
	 * finish once; write iterates it.
	 */
	public interface UnaryStatsMap extends Iterable<UnaryStats> {

		/**
		 * Adds a new stats to the map.
		 * 
		 * @param stats
		 */
		void add(ExactStatistics.UnaryStats stats);

		/**
		 * Signals that all stats have been added.
		 */
		void finish();

		/**
		 * Gets the stats for the given id, or null if there are none.
		 * 
		 * @param id
		 */
		ExactStatistics.UnaryStats get(long id);

		/**
		 * Clears the map.
		 */
		void clear();

		/**
		 * The size of the map.
		 */
		long size();
	}

	/**
	 * Maps an (x, y) id pair to its BinaryStats, filled with add and then finish, the same way as
	 * UnaryStatsMap.
	 */
	public interface BinaryStatsMap extends Iterable<BinaryStats> {

		/**
		 * Adds a new stats to the map.
		 * 
		 * @param stat
		 */
		void add(ExactStatistics.BinaryStats stat);

		/**
		 * Signals that all stats have been added.
		 */
		void finish();

		/**
		 * Gets the stats for the given pair of ids, or null if there are none.
		 * 
		 * @param x
		 * @param y
		 */
		ExactStatistics.BinaryStats get(long x, long y);

		/**
		 * Clears the map.
		 */
		void clear();

		/**
		 * The size of the map.
		 */
		long size();
	}

	/**
	 * CountMap backed by a memory-mapped paged disk hash table with a bounded in-memory cache in
	 * front of it; put writes to both, and get falls back to the table on a cache miss.
	 */
	protected static class DiskHashCountMap implements CountMap {

		private final DiskHashTable table;

		private final Cache<Number, Long> cache;

		private final int maxCacheEntries;

		public DiskHashCountMap() {
			try {
				Memory.gc();

				// use 70% of available memory
				final long maxAvail = (Memory.max() - Memory.used()) * 7 / 10;

				// split amongst the two caches evenly
				final long maxCacheMem = maxAvail / 2;
				final long maxMapMem = maxAvail / 2;

				// two longs plus per-entry overhead
				maxCacheEntries = Math.min((int) (maxCacheMem / (2 * SizeFunctions.LONG.sizeOf(1L) + 72)), Integer.MAX_VALUE);

				// Bounded by entry count, with stats recording that feeds the hit and miss figures
				// in toString. Example: 1000 MB free gives maxAvail 700 MB, of which 350 MB go to
				// this cache and 350 MB to the table's page cache.
				cache = CacheBuilder.newBuilder()
									.maximumSize(maxCacheEntries)
				                    .concurrencyLevel(6)
				                    .recordStats()
				                    .build();

				// Keys are var-long encoded ids hashed with the identity function; the table lives
				// in a new temporary file.
				table = new PagedDiskHashTableBuilder(File.createTempFile("stardog_dcmp", ".tmp")).maxCacheSizeInBytes(maxMapMem)
				                                                                                  .memoryMapped(true)
				                                                                                  .hashFunction(HashFunctions.IDENTITY)
				                                                                                  .build();

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("MAX_MEMORY {} USED {}", Memory.readable(Memory.max()), Memory.readable(Memory.used()));
					LOGGER.debug("MAX_AVAIL_MEM {}", Memory.readable(maxAvail));
					LOGGER.debug("MAX_CACHE_MEM {} {}", Memory.readable(maxCacheMem), Numbers.readable(maxCacheEntries));
					LOGGER.debug("MAX_MAP_MEM {}", Memory.readable(maxMapMem));
					LOGGER.debug("MAP_SIZE {}", table.size());
				}
			}
			catch (IOException e) {
				throw new RuntimeException();
			}
		}

		@Override
		public long get(long id) {
			try {
				// A cache hit avoids the disk lookup; entries evicted from the cache are still in
				// the table, because put writes to both.
				final Long x = cache.getIfPresent(Numbers.valueOf(id));
				if (x != null) {
					return x;
				}

				return Serializers.VAR_LONG.deserialize(table.get(Serializers.VAR_LONG.serialize(id)));
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void put(long id, long stat) {
			try {

				// Size is sampled before the put, so the progress log fires on the first put (size
				// 0) and whenever the cache holds a multiple of 500000 entries.
				final long size = cache.size();
				cache.put(Numbers.valueOf(id), stat);

				final byte[] prev = table.put(Serializers.VAR_LONG.serialize(id), Serializers.VAR_LONG.serialize(stat));

				// A non-null previous value means the id was put twice; the new value overwrites
				// it and a warning is logged.
				if (prev != null) {
					LOGGER.warn("Duplicate stats for " + id + "Current: " + stat + " Prev: " + Serializers.VAR_LONG.deserialize(prev));
				}

				if (size % 500000 == 0) {
					LOGGER.debug("Progress {}", this);
				}
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String toString() {
			return String.format("DiskCountMap Mem: %s Size: %s Cache Size: %s Hits: %s Misses: %s Success: %1.2f",
			                     Memory.readable(Memory.used()), Numbers.readable(table.size()), Numbers.readable(cache.size()),
			                     Numbers.readable(cache.stats().hitCount()), Numbers.readable(cache.stats().missCount()), cache.stats().hitRate());
		}
	}

	/**
	 * Heap-only CountMap over a primitive long-to-long hash map.
	 */
	public static class MemCountMap implements CountMap {

		private LongLongMap counts = new LongLongOpenHashMap();

		@Override
		public long get(long id) {
			return counts.get(id);
		}

		@Override
		public void put(long id, long cards) {
			counts.put(id, cards);
		}

		@Override
		public String toString() {
			return String.format("MemCountMap Mem: %s Size: %s", Memory.readable(Memory.used()), Numbers.readable(counts.size()));
		}
	}

	/**
	 * Maps an id to the packed value from Count.encode; the stats builders read it back with
	 * Count.decode.
	 */
	public static interface CountMap {

		/**
		 * Returns the counts for the given ID (if present)
		 * 
		 * @param id
		 */
		long get(long id);

		/**
		 * Puts the counts for the given ID
		 * 
		 * @param id
		 * @param counts
		 */
		void put(long id, long counts);
	}

	/**
	 * Packs the subject, predicate and object counts of an id into a single long.
	 * The top two bits select the layout; each count is capped at the width of its
	 * field in that layout.
	 */
	protected static enum Count {
		/**
		 * Each constant gives the bit widths of the subject, predicate and object fields, which
		 * together with the 2-bit tag fill 64 bits; the ordinal is the tag, so the constants must
		 * keep their order.
		 */
		SUBJ_OBJ(30, 2, 30), PRED(11, 40, 11), OBJ(11, 11, 40), SUBJ_PRED_OBJ(21, 20, 21);

		/**
		 * Indexed by the tag in decode.
		 */
		private static Count[] ALL = Count.values();

		private final int subjShift;
		private final int predShift;

		private final long subjMask;
		private final long predMask;
		private final long objMask;

		private final long subjMax;
		private final long predMax;
		private final long objMax;

		Count(final int s, final int p, final int o) {
			// Checks that the widths plus the tag total 64 bits.
			assert (64 == 2 + s + p + o);

			// From the low end: the object takes the lowest o bits, the predicate sits above it,
			// the subject above that, and the tag in bits 62 and 63. For OBJ (11, 11, 40) this
			// gives predShift 40 and subjShift 51.
			predShift = o;
			subjShift = predShift + p;

			objMax = (1L << o) - 1;
			predMax = (1L << p) - 1;
			subjMax = (1L << s) - 1;

			objMask = objMax;
			predMask = predMax << predShift;
			subjMask = subjMax << subjShift;
		}

		public static Count decode(long x) {
			// The unsigned shift makes the tag read as 0 to 3 even when bit 63 is set.
			return ALL[(int) (x >>> 62)];
		}

		/**
		 * Chooses a layout from the sizes of the counts. Example: s = 5, p = 1, o = 1000 fits OBJ
		 * (s and p up to 2047, o up to 2^40 - 1); s = 3000, p = 2, o = 10 gives SUBJ_OBJ, because
		 * s needs more than 11 bits and p fits the 2-bit field; anything else that does not fit
		 * goes to SUBJ_PRED_OBJ.
		 */
		public static long encode(long s, long p, long o) {

			Count type = null;

			if (p <= Count.OBJ.predMax) {
				if (s <= Count.OBJ.subjMax) {
					type = Count.OBJ;
				}
				else {
					if (p <= Count.SUBJ_OBJ.predMax) {
						type = Count.SUBJ_OBJ;
					}
					else {
						type = Count.SUBJ_PRED_OBJ;
					}
				}
			}
			else {
				// A large predicate count goes to PRED, which holds it in 40 bits, if subject and
				// object each fit in 11 bits.
				if (s <= Count.PRED.subjMax && o <= Count.PRED.objMax) {
					type = Count.PRED;
				}
				else {
					type = Count.SUBJ_PRED_OBJ;
				}
			}

			return type.pack(s, p, o);
		}

		private long pack(long s, long p, long o) {
			// Counts beyond a field's width are clamped to its maximum, so a decoded count is
			// never larger than the real one.
			long maxedSubj = Math.min(s, subjMax);
			long maxedPred = Math.min(p, predMax);
			long maxedObj = Math.min(o, objMax);
			return (((long) ordinal()) << 62) | (maxedSubj << subjShift) | (maxedPred << predShift) | maxedObj;
		}

		public long getS(long x) {
			// Masking before shifting isolates the field; the subject field ends below the tag, so
			// the signed shift brings in no tag bits.
			return (x & subjMask) >> subjShift;
		}

		public long getP(long x) {
			return (x & predMask) >> predShift;
		}

		public long getO(long x) {
			return (x & objMask);
		}
	}

	/**
	 * Stores the pairwise position statistics (SS, SP, SO, etc).
	 */
	public static class Stats implements Persistable {

		/**
		 * Each field name pairs a position of this pattern (first letter) with a position of the
		 * joined pattern (second letter). In the unbounded stats, SS sums the square of each id's
		 * subject count, SP the product of its subject and predicate counts, and so on.
		 */
		public double SS;

		public double SP;

		public double SO;

		public double PS;

		public double PP;

		public double PO;

		public double OS;

		public double OP;

		public double OO;

		public Stats() {
			SS = 0.0;
			SP = 0.0;
			SO = 0.0;
			PS = 0.0;
			PP = 0.0;
			PO = 0.0;
			OS = 0.0;
			OP = 0.0;
			OO = 0.0;
		}

		@Override
		public String toString() {
			return Doubles.join(" ", new double[] { SS, SP, SO, PS, PP, PO, OS, OP, OO });
		}
		
		/**
		 * Reads the nine fields in the order write emits them, so the two methods must stay in
		 * step.
		 */
		@Override
		public void read(ByteReader reader) throws IOException {
			SS = reader.readDouble();
			SP = reader.readDouble();
			SO = reader.readDouble();
			PS = reader.readDouble();
			PP = reader.readDouble();
			PO = reader.readDouble();
			OS = reader.readDouble();
			OP = reader.readDouble();
			OO = reader.readDouble();
		}

		@Override
		public void write(ByteWriter writer) throws IOException {
			writer.writeDouble(SS);
			writer.writeDouble(SP);
			writer.writeDouble(SO);
			writer.writeDouble(PS);
			writer.writeDouble(PP);
			writer.writeDouble(PO);
			writer.writeDouble(OS);
			writer.writeDouble(OP);
			writer.writeDouble(OO);			
		}
	}

	/**
	 * Stats for one id x: the y fields sum the decoded counts of the ids in the y position of the
	 * first binary index, each weighted by the row's Z; the z fields do the same over the second
	 * binary index.
	 */
	public static class UnaryStats implements Comparable<ExactStatistics.UnaryStats> {

		public final long x;

		public long ySubj;

		public long yPred;

		public long yObj;

		public long zSubj;

		public long zPred;

		public long zObj;

		public UnaryStats(final long x) {
			this.x = x;
		}

		public UnaryStats(final long x, final long ySubj, final long yPred, final long yObj, final long zSubj, final long zPred, final long zObj) {
			this.x = x;
			this.ySubj = ySubj;
			this.yPred = yPred;
			this.yObj = yObj;
			this.zSubj = zSubj;
			this.zPred = zPred;
			this.zObj = zObj;
		}

		@Override
		public int compareTo(UnaryStats o) {
			return Longs.compare(this.x, o.x);
		}

		/**
		 * Equality, hashing and ordering all use only x, so two stats for the same id count as
		 * equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof UnaryStats) {
				UnaryStats s = (UnaryStats) o;
				return s.x == this.x;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return Longs.hashCode(x);
		}

		@Override
		public String toString() {
			return "[" + x + "] " + Arrays.asList(ySubj, yPred, yObj, zSubj, zPred, zObj);
		}
	};

	/**
	 * Summed subject, predicate and object counts of the z values that occur
	 * with a given (x, y) pair.
	 */
	public static class BinaryStats implements Comparable<BinaryStats> {

		public final long x;

		public final long y;

		public long zSubj = 0;

		public long zPred = 0;

		public long zObj = 0;

		public BinaryStats(final long x, final long y) {
			this.x = x;
			this.y = y;
		}

		public BinaryStats(final long x, final long y, final long zSubj, final long zPred, final long zObj) {
			this.x = x;
			this.y = y;
			this.zSubj = zSubj;
			this.zPred = zPred;
			this.zObj = zObj;
		}

		@Override
		public String toString() {
			return "[" + x + " " + y + "] " + Arrays.asList(zSubj, zPred, zObj);
		}

		@Override
		public int compareTo(BinaryStats o) {
			int c = Longs.compare(x, o.x);
			if (c == 0) {
				return Longs.compare(y, o.y);
			}

			return c;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof BinaryStats) {
				BinaryStats s = (BinaryStats) o;
				return s.x == x && s.y == y;
			}
			else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Longs.hashCode(x) ^ Longs.hashCode(y);
		}
	};

	/**
	 * Merges the S, P and O unary indexes, each ordered by id, in one pass like a three-way merge
	 * join, producing one packed count per id and the unbounded Stats.
	 */
	protected class CountMapBuilder {

		private CountMap counts;

		private final Iterator<Triple> sIter;

		private final Iterator<Triple> pIter;

		private final Iterator<Triple> oIter;

		private Triple sTerm; // current head of sIter

		private Triple pTerm; // current head of pIter

		private Triple oTerm; // current head of oIter

		public long mID; // the current minimum id

		/**
		 * Smallest id among the three heads after the current step; it becomes mID for the next
		 * step, and stays Long.MAX_VALUE once all iterators are exhausted.
		 */
		public long mNextID;

		private final long[] values = new long[3]; // the values read in from currently iterated rows

		private Stats stats;

		public CountMapBuilder(IndexReader reader) {
			// triples ordered on S
			sIter = reader.getUnaryIndex(IndexOrder.S).iterator();

			// triples order on P
			pIter = reader.getUnaryIndex(IndexOrder.P).iterator();

			// triples order on O
			oIter = reader.getUnaryIndex(IndexOrder.O).iterator();

			// set the current terms to the head of each iterator (if it has one)
			if (sIter.hasNext()) {
				sTerm = sIter.next();
				pTerm = pIter.next();
				oTerm = oIter.next();

				progressMonitor.increment(3);
				// The walk starts at the smallest id found at the head of any of the three
				// indexes.
				mID = Math.min(sTerm.getX(), Math.min(pTerm.getX(), oTerm.getX()));
			}
			else {
				// iterator's empty already
				mID = Long.MAX_VALUE;
			}
		}

		/**
		 * Records the count at the given position for the current id and advances
		 * the iterator if its head has the current id. Tracks the next smallest id.
		 */
		private Triple advance(int pos, Triple currentTriple, final Iterator<Triple> iterator) {

			// Zero means the current id does not occur in this position.
			values[pos] = 0;

			if (currentTriple != null) {
				long nextID = currentTriple.getX();
				if (nextID == mID) {
					// The Y of the unary triple is the count recorded for this position.
					values[pos] = currentTriple.getY();

					if (iterator.hasNext()) {
						currentTriple = iterator.next();
						nextID = currentTriple.getX();

						progressMonitor.increment(1);
					}
					else {
						currentTriple = null;
						nextID = Long.MAX_VALUE;
					}
				}

				// Considers the head whether or not it moved, so ids still pending in this
				// iterator are not skipped. Example: heads S=5, P=3, O=5 with mID 3 record (0,
				// countP, 0) and set mNextID to 5, or lower if P's next id is below 5.
				if (nextID < mNextID) {
					mNextID = nextID;
				}
			}

			return currentTriple;
		}

		/**
		 * Walks the S, P and O unary indexes in id order, storing the encoded
		 * subject, predicate and object counts of each id in the count map and
		 * accumulating the pairwise stats.
		 */
		private void build(CountMap counts, Stats stats) {

			this.counts = counts;
			this.stats = stats;

			// The loop ends once every iterator is exhausted and advance has left mNextID at
			// Long.MAX_VALUE.
			while (mID != Long.MAX_VALUE) {
				mNextID = Long.MAX_VALUE;

				sTerm = advance(0, sTerm, sIter);
				pTerm = advance(1, pTerm, pIter);
				oTerm = advance(2, oTerm, oIter);

				accumulateStats();

				// Stored after all three advances, so values holds this id's counts in subject,
				// predicate, object order.
				this.counts.put(mID, ExactStatistics.Count.encode(values[0], values[1], values[2]));

				mID = mNextID;
			}

			// The symmetric pair fields are copied only after the last id has been added.
			copyPairStats();
		}

		/**
		 * Adds the products of the current counts to SS, SP, SO, PP, PO and OO;
		 * the symmetric entries are copied at the end.
		 */
		private void accumulateStats() {

			// Products are taken in double, so they do not wrap around as long products would for
			// counts above about 3e9.
			stats.SS += (double) values[0] * (double) values[0];
			stats.SP += (double) values[0] * (double) values[1];
			stats.SO += (double) values[0] * (double) values[2];

			stats.PP += (double) values[1] * (double) values[1];
			stats.PO += (double) values[1] * (double) values[2];

			stats.OO += (double) values[2] * (double) values[2];
		}

		private void copyPairStats() {
			stats.PS = stats.SP;
			stats.OS = stats.SO;
			stats.OP = stats.PO;
		}
	}

	/**
	 * Callable that fills one UnaryStatsMap on an executor thread; order supplies the y sums and
	 * order1 the z sums.
	 */
	private class BuildUnaryStats implements Callable<UnaryStatsMap> {

		private final UnaryStatsMap map;

		private final IndexReader reader;

		private final IndexOrder order;

		private final IndexOrder order1;

		private final CountMap countMap;

		private BuildUnaryStats(final UnaryStatsMap map, final IndexReader reader, final IndexOrder order, IndexOrder order1, final CountMap countMap) {
			this.map = map;
			this.reader = reader;
			this.order = order;
			this.order1 = order1;
			this.countMap = countMap;
		}

		@Override
		public UnaryStatsMap call() throws Exception {
			return ExactStatistics.this.getUnaryStats(map, reader, order, order1, countMap);
		}
	}

	/**
	 * Callable that fills one BinaryStatsMap from the tertiary index of the given order.
	 */
	private class BuildBinaryStats implements Callable<BinaryStatsMap> {

		private final BinaryStatsMap map;

		private final IndexReader reader;

		private final IndexOrder order;

		private final CountMap countMap;

		private BuildBinaryStats(final BinaryStatsMap map, final IndexReader reader, final IndexOrder order, final CountMap countMap) {
			this.map = map;
			this.reader = reader;
			this.order = order;
			this.countMap = countMap;
		}

		@Override
		public BinaryStatsMap call() throws Exception {
			return ExactStatistics.this.getBinaryStats(map, reader, order, countMap);
		}
	}

	/**
	 * Groups consecutive quads of the tertiary index by their (x, y) pair, as read through the
	 * order's transformer, and sums the decoded counts of each group's z ids. Equal pairs must be
	 * adjacent in the index. Example: quads (4, 9, 20) and (4, 9, 21) give one BinaryStats(4, 9)
	 * whose zSubj is the sum of the subject counts of ids 20 and 21.
	 */
	protected BinaryStatsMap getBinaryStats(BinaryStatsMap map,
	                                        IndexReader reader,
	                                        IndexOrder order,
	                                        final CountMap countMap) {
		
		final QuadTransformer QA = QuadTransformers.getTransformer(order);

		long nextID = 0;
		long numInThisBucket = 0;
		
		// The (0, 0) starter stands for no open group; a group whose x is 0 is never added to the
		// map.
		BinaryStats binaryStats = new BinaryStats(0, 0);

		for (Quad quad : reader.getTertiaryIndex(order)) {
			  
			long currentX = QA.getX(quad);
			long currentY = QA.getY(quad);

			// A new pair closes the open group, which is added to the map after its row count is
			// reported.
			if ((currentX != binaryStats.x) || (currentY != binaryStats.y)) {

				if (binaryStats.x != 0) {
					progressMonitor.increment(numInThisBucket);
					numInThisBucket = 0;
					map.add(binaryStats);
				}

				binaryStats = new BinaryStats(currentX, currentY);
			}

			numInThisBucket++;
			nextID = QA.getZ(quad);

			accumulateBinary(binaryStats, countMap, nextID);
		}

		// Adds the last group, which no later pair closes.
		if (binaryStats.x != 0) {
			progressMonitor.increment(numInThisBucket);
			map.add(binaryStats);
		}

		// finish is called even when the index is empty.
		map.finish();
		
		return map;
	}
	
	/**
	 * Walks two binary indexes with the same leading x in step. For each x taken from the first
	 * index's head, it reads all of that x's rows from the first index into the y sums, then the
	 * second index's rows with the same x into the z sums. The second index is read only while its
	 * x matches, so both must list x values in the same order; the loop stops when either index is
	 * exhausted.
	 */
	protected UnaryStatsMap getUnaryStats(UnaryStatsMap map,
										  IndexReader reader,
	                                      final IndexOrder order,
										  final IndexOrder order1,
										  final CountMap countMap) {

		final PeekingIterator<Quad> ya = Iterators.peekingIterator(reader.getBinaryIndex(order).iterator());
		final PeekingIterator<Quad> za = Iterators.peekingIterator(reader.getBinaryIndex(order1).iterator());

		final QuadTransformer QA = QuadTransformers.getTransformer(order);
		final QuadTransformer QB = QuadTransformers.getTransformer(order1);
		
		while (ya.hasNext() && za.hasNext()) {
			long currentBucketSize = 0;

			UnaryStats tmpStats = new UnaryStats(QA.getX(ya.peek()));

			/* Read the rest of the YO triples in this bucket */
			while (ya.hasNext() && (tmpStats.x == QA.getX(ya.peek()))) {
				currentBucketSize++;
				final Quad quad = ya.next();
				// The row's Y names the id whose counts are added, weighted by the row's Z.
				accumulateY(tmpStats, countMap, QA.getY(quad), quad.getZ());
			}

			/* Read the rest of the ZO triples in this bucket */
			while (za.hasNext() && (tmpStats.x == QB.getX(za.peek()))) {
				currentBucketSize++;
				final Quad quad = za.next();
				accumulateZ(tmpStats, countMap, QB.getY(quad), quad.getZ());
			}

			progressMonitor.increment(currentBucketSize);
			map.add(tmpStats);
		}
		
		map.finish();
		
		return map;
	}

	/**
	 * Adds the decoded counts of id y times multiplier. Example: multiplier 3 with counts (2, 40,
	 * 0) adds 6, 120 and 0.
	 */
	private void accumulateY(UnaryStats stat, CountMap counts, long y, long multiplier) {
		long v = counts.get(y);

		ExactStatistics.Count ctr = ExactStatistics.Count.decode(v);

		stat.ySubj += multiplier * ctr.getS(v);
		stat.yPred += multiplier * ctr.getP(v);
		stat.yObj += multiplier * ctr.getO(v);
	}
	
	/**
	 * Same as accumulateY, but into the z fields.
	 */
	private void accumulateZ(UnaryStats stat, CountMap counts, long y, long multiplier) {
		long v = counts.get(y);

		ExactStatistics.Count ctr = ExactStatistics.Count.decode(v);

		stat.zSubj += multiplier * ctr.getS(v);
		stat.zPred += multiplier * ctr.getP(v);
		stat.zObj += multiplier * ctr.getO(v);
	}

	/**
	 * Unweighted: each tertiary row adds its z id's counts once.
	 */
	private void accumulateBinary(BinaryStats binaryStats, CountMap counts, long zId) {

		long v = counts.get(zId);

		ExactStatistics.Count ctr = ExactStatistics.Count.decode(v);

		binaryStats.zSubj += ctr.getS(v);
		binaryStats.zPred += ctr.getP(v);
		binaryStats.zObj += ctr.getO(v);
	}

	/**
	 * Layout: the nine doubles of the unbounded stats, the total cardinality as a var-long, then
	 * PS, PO and SO, then S, P and O, each map as a var-long size followed by its entries; read
	 * expects exactly this order.
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		unboundedStats.write(writer);
		writer.writeVLong(totalCardinality);
		
		writeBinaryStats(writer, PS);
		writeBinaryStats(writer, PO);
		writeBinaryStats(writer, SO);
		
		writeUnaryStats(writer, S);
		writeUnaryStats(writer, P);
		writeUnaryStats(writer, O);
	}

	/**
	 * Each entry is written as x, y, zSubj, zPred, zObj, all var-longs.
	 */
	private void writeBinaryStats(ByteWriter writer, BinaryStatsMap map) throws IOException {
		writer.writeVLong(map.size());
		for (BinaryStats stats : map) {
			writeLongs(writer, stats.x, stats.y, stats.zSubj, stats.zPred, stats.zObj);
		}
	}
	
	/**
	 * Each entry is written as x followed by the three y sums and the three z sums.
	 */
	private void writeUnaryStats(ByteWriter writer, UnaryStatsMap map) throws IOException {
		writer.writeVLong(map.size());
		for (UnaryStats stats : map) {
			writeLongs(writer, stats.x, stats.ySubj, stats.yPred, stats.yObj, stats.zSubj, stats.zPred, stats.zObj);
		}
	}
	
	private void writeLongs(ByteWriter writer, long...values) throws IOException {
		for (long value : values) {
			writer.writeVLong(value);
		}
	}

	/**
	 * Mirrors write. The maps must already be installed through set, because each one is cleared
	 * and refilled in place.
	 */
	@Override
	public void read(ByteReader reader) throws IOException {
		unboundedStats = new Stats();
		unboundedStats.read(reader);
		totalCardinality = reader.readVLong();
		
		readBinaryStats(reader, PS);
		readBinaryStats(reader, PO);
		readBinaryStats(reader, SO);
		
		readUnaryStats(reader, S);
		readUnaryStats(reader, P);
		readUnaryStats(reader, O);
	}
	
	private void readBinaryStats(ByteReader reader, BinaryStatsMap map) throws IOException {
		long size = reader.readVLong();
		BinaryStats stats;
		// Clearing first drops any entries left from an earlier build or read.
		map.clear();
		for (int i = 0; i < size; i++) {
			stats = readBinaryStatsEntry(reader);
			map.add(stats);
		}
		// finish follows the last add, just as after a build.
		map.finish();
	}

	private BinaryStats readBinaryStatsEntry(ByteReader reader) throws IOException {
		// Java evaluates the arguments left to right, matching the write order x, y, zSubj, zPred,
		// zObj.
		return new BinaryStats(reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong());
	}
	
	private void readUnaryStats(ByteReader reader, UnaryStatsMap map) throws IOException {
		long size = reader.readVLong();
		UnaryStats stats;
		map.clear();
		for (int i = 0; i < size; i++) {
			stats = readUnaryStatsEntry(reader);
			map.add(stats);
		}
		map.finish();
	}

	private UnaryStats readUnaryStatsEntry(ByteReader reader) throws IOException {
		// Arguments are read left to right in the write order: x, the three y sums, then the three
		// z sums.
		return new UnaryStats(reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong(),
		                            reader.readVLong(), reader.readVLong());
	}

	@Override
	public String toString() {
		StringBuilder read = new StringBuilder();
		
		this.appendSection(this.PS, "PS", read);
		this.appendSection(this.PO, "PO", read);
		this.appendSection(this.SO, "SO", read);
		
		this.appendSection(this.S, "S", read);
		this.appendSection(this.P, "P", read);
		this.appendSection(this.O, "O", read);
		
		this.appendSection(Arrays.asList(unboundedStats), "Unbounded", read);
		this.appendSection(Arrays.asList(totalCardinality), "Total Cardinality", read);
		
		return read.toString();
	}
	
	@SuppressWarnings("unused")
	private <T> void appendSection(Iterable<T> theStats, String label, StringBuilder buffer) {
	}
}
