/*
 * Collects added quads in a disk buffer, then at build time opens a pages file and a keys file and
 * builds every configured index order by reading the whole buffer once per tertiary order.
 * buildAllIndexes first builds SPO, POS, OSP, PSO, SOP and OPS through buildOrderIndexFull. That
 * method attaches a BindexUnindexBuilder as the listener, so the binary, unary and context indexes
 * derived from that order are fed during the same pass. The six context-suffixed tertiary orders
 * follow with no listener. Each result goes to mIndexDataBuilder, and the buffer is closed only
 * after the last pass.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.AddListener;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexComparators;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexStrategy;
import com.clarkparsia.stardog.index.NaryIndexType;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.btree.DefaultUnsortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.btree.DiskBuffer;
import com.clarkparsia.stardog.index.disk.store.compression.QuadCompressors;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Comparator;

/**
 * <p>
 * An index loader that builds all index orders one after another from a buffer of the added quads.
 * </p>
 */
class SequentialDiskIndexLoader extends AbstractDiskIndexLoader implements IndexBulkLoader {

	/**
	 * The buffer holding the added quads, read once for each tertiary index that is built.
	 */
	private final DiskBuffer<Quad> buffer =
			new DiskBuffer<Quad>(mOptions, mDirectory, QuadCompressors.createUnsortedCompressor(IndexOrder.SPO));

	/**
	 * Field initializers such as buffer run after this super call returns, so buffer is created
	 * from whatever mOptions and mDirectory hold once the superclass constructor is done.
	 */
	@Inject
	SequentialDiskIndexLoader(@Disk final SelectivityStatistics.Factory statsFactory,
							  final DiskFile.Factory diskFileFactory,
							  @Assisted final Metadata metadata) throws IOException {
		super(statsFactory, diskFileFactory, metadata);
	}


	/**
	 * Synchronized so concurrent adds do not interleave writes to the shared buffer; no index is
	 * touched here, only buildIndexData reads the buffered quads.
	 */
	@Override
	protected synchronized void _add(Quad statement) throws IOException {
		buffer.add(statement);
	}

	@Override
	protected void buildIndexData() throws IOException, IndexException {
		// Both files are opened with clear() and use the same file and page size options; the
		// pages file receives tree data, while the keys file holds a key page and a positions page
		// per index.
		PageManager m = new PageManagerBuilder()
				.fileName(DiskOptions.pagesFilename(mOptions))
				.memMapPages(DiskOptions.mmapPages(mOptions))
				.fileSize(DiskOptions.fileSize(mOptions))
				.pageSize(DiskOptions.pageSize(mOptions))
				.singlePage()
				.clear()
				.build(mDirectory);

		PageManager km = new PageManagerBuilder()
				.fileName(DiskOptions.keysFilename(mOptions))
				.fileSize(DiskOptions.fileSize(mOptions))
				.pageSize(DiskOptions.pageSize(mOptions))
				.multiPage()
				.clear()
				.build(mDirectory);

		// Must run before any index is built, because buildTertiaryIndex fetches fixed key and
		// positions pages from km for every order.
		DiskIndexUtils.reserveKeyPages(km);

		// The factor 12 matches the twelve tertiary builds, each of which passes over the buffer
		// once; for 1,000 triples the monitor expects 12,000 units.
		ProgressMonitor monitor = ProgressMonitor.create("Creating index", 12L * getTripleCount(), mOptions.get(IndexOptions.BULK_LOADER_OUTPUT));

		buildAllIndexes(m, km, monitor);

		monitor.stop();

		// Closed only here because every tertiary build iterates the buffer again; closing earlier
		// would leave later orders nothing to read.
		buffer.close();
	}

	/**
	 * The first three calls also derive unary indexes (S, P, O), and only the SPO pass derives the
	 * context index C; each of the first six passes also derives its two-position binary order.
	 */
	protected void buildAllIndexes(PageManager m, PageManager km, ProgressMonitor monitor) throws IOException, IndexException {
		buildOrderIndexFull(m, km, IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C, monitor);
		buildOrderIndexWithUnary(m, km, IndexOrder.POS, IndexOrder.PO, IndexOrder.P, monitor);
		buildOrderIndexWithUnary(m, km, IndexOrder.OSP, IndexOrder.OS, IndexOrder.O, monitor);

		buildOrderIndex(m, km, IndexOrder.PSO, IndexOrder.PS, monitor);
		buildOrderIndex(m, km, IndexOrder.SOP, IndexOrder.SO, monitor);
		buildOrderIndex(m, km, IndexOrder.OPS, IndexOrder.OP, monitor);

		buildTertiaryIndex(m, km, IndexOrder.SPOC, monitor, null);
		buildTertiaryIndex(m, km, IndexOrder.SOPC, monitor, null);
		buildTertiaryIndex(m, km, IndexOrder.PSOC, monitor, null);
		buildTertiaryIndex(m, km, IndexOrder.POSC, monitor, null);
		buildTertiaryIndex(m, km, IndexOrder.OSPC, monitor, null);
		buildTertiaryIndex(m, km, IndexOrder.OPSC, monitor, null);
	}

	protected void buildOrderIndex(PageManager m, PageManager km, IndexOrder order, IndexOrder binaryOrder, ProgressMonitor monitor) throws IOException {
		buildOrderIndexFull(m, km, order, binaryOrder, null, null, monitor);
	}

	protected void buildOrderIndexWithUnary(PageManager pm, PageManager km, IndexOrder order, IndexOrder binaryOrder, IndexOrder unindexOrder, ProgressMonitor monitor) throws IOException {
		buildOrderIndexFull(pm, km, order, binaryOrder, unindexOrder, null, monitor);
	}

	/**
	 * binaryOrder must not be null since flipContext is called on it, while a null unindexOrder or
	 * cindexOrder just skips that index; each derived index, including its context-last variant,
	 * is built only if the strategy contains that order.
	 */
	protected void buildOrderIndexFull(PageManager pm, PageManager km, IndexOrder order, IndexOrder binaryOrder, IndexOrder unindexOrder, IndexOrder cindexOrder, ProgressMonitor monitor) throws IOException {
		IndexStrategy strat = mOptions.get(IndexOptions.INDEX_STRATEGY);

		BindexUnindexBuilder builder = BindexUnindexBuilder.create(mOptions, mDirectory, pm, km, binaryOrder, unindexOrder, cindexOrder);

		// The tertiary pass has to come first, because the builder only sees quads as the tree
		// builder hands them to it as listener.
		buildTertiaryIndex(pm, km, order, monitor, builder);

		if (strat.contains(binaryOrder)) {
			mIndexDataBuilder.binary(binaryOrder, builder.buildBindex());
		}

		if (strat.contains(binaryOrder.flipContext())) {
			mIndexDataBuilder.binary(binaryOrder.flipContext(), builder.buildContextLastBindex());
		}

		if (unindexOrder != null) {
			if (strat.contains(unindexOrder)) {
				mIndexDataBuilder.unary(unindexOrder, builder.buildUnindex());
			}

			if (strat.contains(unindexOrder.flipContext())) {
				mIndexDataBuilder.unary(unindexOrder.flipContext(), builder.buildContextLastUnindex());
			}
		}

		if (cindexOrder != null && strat.contains(cindexOrder)) {
			mIndexDataBuilder.context(builder.buildCindex());
		}
	}

	/**
	 * Builds the tertiary index for the given order from the buffered quads, passing each added quad to the listener.
	 *
	 * @param pm       the pages file
	 * @param km       the keys file
	 * @param order    the order to index
	 * @param monitor  a monitor to update
	 * @param listener a listener building the other related indexes, may be null
	 * @throws IOException if the index cannot be written
	 */
	protected void buildTertiaryIndex(PageManager pm, PageManager km, IndexOrder order, ProgressMonitor monitor, AddListener<Quad> listener) throws IOException {
		// Only checked when assertions are enabled; a non-tertiary order would otherwise reach the
		// key page lookup below.
		assert order.isTertiary();

		// don't build index if not needed
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(order)) {
			return;
		}

		// each index uses a key page and a positions page in the keys file

		Page root = km.getPage(DiskIndexUtils.getKeyPage(order, NaryIndexType.BASE), true);
		Page internal = km.getPage(DiskIndexUtils.getPositionsPage(order, NaryIndexType.BASE), true);

		// build the index
		final SortedDataCompressor<Quad> comp = QuadCompressors.createSortedCompressor(order);
		final Comparator<Quad> qc = IndexComparators.Quads.get(order);

		// The buffer yields quads in the order they were added, so the builder is given the
		// order's comparator as well as the sorted compressor for the pages it writes.
		BPlusTreeBuilder<Quad> bt = new DefaultUnsortedBPlusTreeBuilder<Quad>(mOptions, mDirectory, pm, root, internal, comp, qc, monitor, listener);

		for (Quad q : buffer) {
			bt.add(q);
		}

		// Registered only after the full pass over the buffer; an early return above leaves this
		// order with no tertiary entry.
		mIndexDataBuilder.tertiary(order, bt.build());
	}
}
