/*
 * Bulk-loads quads into a BAIndex. Quads added by the superclass loading steps are gathered in a
 * set, then build() snapshots them into an array. It runs concurrent tasks, each sorting the array
 * into one tertiary order, and three of them also derive binary, unary and context count
 * collections from their sorted result. Every collection goes through the shared BAData.Builder,
 * which marks file-backed ones for persistence. The resulting data and dictionary become a
 * BAIndex, which is written to disk at once when the persist option is set.
 */
package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.AbstractIndexBulkLoader;
import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexComparators;
import com.clarkparsia.stardog.index.IndexCounts;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.InliningMappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionaryBuilder;
import com.clarkparsia.stardog.index.MutableTertiaryIndex;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Memory;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * <p>Implementation of {@link IndexBulkLoader} interface that produces a {@link BAIndex}</p>
 *
 */
final class BAIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {
	
	/**
	 * A hash set, so duplicate quads added during loading are stored only once.
	 */
	private final Set<Quad>                 quads = Sets.newHashSet();
	private final SelectivityStatistics.Factory statsFactory;
	private final MappingDictionaryBuilder  mappings;
	private final BAData.Builder    		dataBuilder;
	private final boolean                   persist;

	@Inject
	BAIndexLoader(@Memory SelectivityStatistics.Factory statsFactory, @Assisted Metadata options) throws IOException {
		super(options, IndexOptions.memoryDefaults());
		
		this.statsFactory = statsFactory;
		persist = mOptions.is(IndexOptions.PERSIST);
		DiskDirectory dir = null;     
		IOFile dictFile = null;
		// Only a persisting load gets a directory; the dictionary file is opened in it, otherwise
		// the dictionary builder receives null.
		if (persist) {
			dir = new DiskDirectory(IndexOptions.home(options), new ChannelFile.Factory());
			dictFile = dir.getFile("dict", IOFile.Mode.READ_WRITE);
		}
		MappingDictionaryBuilder builder = new MemoryMappingDictionary.Builder(dictFile);
		
		// canonicity
		if(mOptions.is(IndexOptions.CANONICAL_LITERALS)) {
			// Wraps the dictionary builder rather than replacing it, so the memory dictionary
			// still sits underneath.
			builder = new InliningMappingDictionary.Builder(builder);
		}
		
		mappings = builder;
		dataBuilder = new BAData.Builder(dir, mOptions);
	}	

	@Override
	public MappingDictionaryBuilder getMappings() {
		return mappings;
	}

	@Override
	protected synchronized void _add(Quad quad) throws IOException {
		// Synchronized because the shared HashSet is not thread-safe when quads are added from
		// several threads.
		quads.add(quad);
	}

	@Override
	public BAIndex build() throws IndexException {
		LOGGER.debug("Building Memory Index");
		
		long start = System.currentTimeMillis();

		// Snapshot of the collected quads; every task below reads this same array.
		Quad[] allQuads = quads.toArray(new Quad[quads.size()]);

		mLoadTimer.stop();

		Timer timer = GlobalTimer.start("BAIndexLoader.index");
		reporter.print("Creating indexes...");
		long s = System.currentTimeMillis();
		try {
			// The three IndexBuildTasks produce the tertiary, binary, unary and, for the first
			// only, context collections. Each remaining task builds one tertiary order.
			// executeAndWait blocks until all finish, and any task failure becomes IndexException.
			ExecutionGroup.concurrent()
						.add(new IndexBuildTask(allQuads, IndexOrder.SPO, IndexOrder.SP, IndexOrder.PS, IndexOrder.S, IndexOrder.C))
						.add(new IndexBuildTask(allQuads, IndexOrder.POS, IndexOrder.PO, IndexOrder.OP, IndexOrder.P))
						.add(new IndexBuildTask(allQuads, IndexOrder.OSP, IndexOrder.OS, IndexOrder.SO, IndexOrder.O))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.PSO))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.SOP))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.OPS))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.SPOC))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.SOPC))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.PSOC))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.POSC))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.OSPC))
						.add(new SingleTertiaryIndexCalc(allQuads, IndexOrder.OPSC))
						.executeAndWait();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
		long d = System.currentTimeMillis();
		LOGGER.debug("Building work indexes took {}ms", d - s);

		// Called only after all tasks have handed their collections to dataBuilder, so build()
		// sees a non-empty index list whenever any order was built.
		BAData data = dataBuilder.build();
		reporter.println("finished in " + FORMAT.format(timer.stop()));

		long t = System.currentTimeMillis();
		Timer stattimer = GlobalTimer.start("BAIndexLoader.stats");
		// Building the BAIndex also computes its selectivity statistics, which is why this step is
		// timed as stats.
		BAIndex index = new BAIndex(mOptions, statsFactory, data, mappings.build());
		stattimer.stop();
		long e = System.currentTimeMillis();
		LOGGER.debug("Memory Index Stats build time: {}ms", e - t);
		LOGGER.debug("Memory Index build time: {}ms", e - start);
		
		if(persist) {
			reporter.println("Memory Index set for persistance.  Now persisting bulk load contents");
			Timer ptimer = GlobalTimer.start("BAIndexLoader.write");
			// Writes under the file lock straight away instead of waiting for a later persist()
			// call.
			index.persistWithLock();			
			reporter.println("Persistance complete in " + FORMAT.format(ptimer.stop()));
		}
		
		return index;
	}

	/**
	 * Returns null when the index strategy does not include the order; otherwise it sorts the
	 * quads by the order's comparator and registers the array with dataBuilder.
	 */
	private MutableTertiaryIndex buildTertiaryIndex(Quad[] quads, IndexOrder order) {
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(order)) {
			return null;
		}

		Comparator<Quad> comparator = IndexComparators.Quads.get(order);
		SortedArray<Quad> array = SortedArray.build(quads, comparator).sort(comparator);
		return dataBuilder.tertiary(order, array);
	}

	/**
	 * When sort is false, the quads are stored in the given sequence, so the caller must already
	 * have them in this order's sequence.
	 */
	private void buildBinaryIndex(Quad[] quads, IndexOrder order, boolean sort) {
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(order)) {
			return;
		}

		Comparator<Quad> comparator = IndexComparators.Quads.get(order);

		SortedArray<Quad> array = SortedArray.build(quads, comparator);
		if (sort) {
			array = array.sort(comparator);
		}
		dataBuilder.binary(order, array);
	}

	private void buildUnaryIndex(Triple[] triples, IndexOrder order, boolean sort) {
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(order)) {
			return;
		}

		Comparator<Triple> comparator = IndexComparators.Triples.get(order);
		SortedArray<Triple> array = SortedArray.build(triples, comparator);
		if (sort) {
			array = array.sort(comparator);
		}

		dataBuilder.unary(order, array);
	}

	/**
	 * Context counts are stored without sorting; they are only wrapped with the context
	 * comparator.
	 */
	private void buildContextIndex(ContextCount[] counts) {
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(IndexOrder.C)) {
			return;
		}

		SortedArray<ContextCount> array = SortedArray.build(counts, IndexComparators.Contexts.get());
		dataBuilder.context(array);
	}

	/**
	 * Builds one tertiary order and then derives from it, in a single pass of counts, two binary
	 * orders with their context-flipped variants, one unary order with its flipped variant, and
	 * the context counts.
	 */
	private class IndexBuildTask extends SingleTertiaryIndexCalc {
		private final IndexOrder firstOrder, secondOrder, unaryOrder, contextOrder; 

		private IndexBuildTask(Quad[] quads, IndexOrder order, IndexOrder first, IndexOrder second, IndexOrder unary) {
			this(quads, order, first, second, unary, null);
		}

		private IndexBuildTask(Quad[] quads, IndexOrder order, IndexOrder first, IndexOrder second, IndexOrder unary, IndexOrder context) {
			super(quads, order);
			this.firstOrder = first; 
			this.secondOrder = second; 
			this.unaryOrder = unary;
			// The context order is dropped unless the strategy includes C, so no context counts
			// are computed for strategies without it.
			this.contextOrder = mOptions.get(IndexOptions.INDEX_STRATEGY).contains(IndexOrder.C) ? context : null;
		}

		@Override
		public Void call() {
			MutableTertiaryIndex tertiary = buildTertiaryIndex(mQuads, mOrder);
			// Counting walks the tertiary index in its sorted order, which is what lets firstOrder
			// and unaryOrder be stored below without re-sorting.
			IndexCounts counts = IndexUtils.count(tertiary.iterator(), firstOrder, unaryOrder, contextOrder);

			Quad[] quads = Iterables.toArray(counts.getBinaryCounts(), Quad.class);
			buildBinaryIndex(quads, firstOrder, false);
			// Every order other than firstOrder is sorted before storing; for example, with SPO
			// counts, SP is stored directly while PS is sorted first.
			buildBinaryIndex(quads, firstOrder.flipContext(), true);
			buildBinaryIndex(quads, secondOrder, true);
			buildBinaryIndex(quads, secondOrder.flipContext(), true);

			Triple[] triples = Iterables.toArray(counts.getUnaryCounts(), Triple.class);
			buildUnaryIndex(triples, unaryOrder, false);
			buildUnaryIndex(triples, unaryOrder.flipContext(), true);
			
			if(contextOrder != null) {
				buildContextIndex(Iterables.toArray(counts.getContextCounts(), ContextCount.class));
			}

			return null;
		}
	}

	/**
	 * Runs only the tertiary build for one order; IndexBuildTask reuses its fields and overrides
	 * call() to add the derived indexes.
	 */
	private class SingleTertiaryIndexCalc implements Callable<Void> {
		protected final Quad[] mQuads;
		protected final IndexOrder mOrder;

		private SingleTertiaryIndexCalc(Quad[] quads, IndexOrder order) {
			mQuads = quads;
			mOrder = order;
		}

		@Override
		public Void call() throws Exception {
			buildTertiaryIndex(mQuads, mOrder);
			return null;
		}
	}
}
