/*
 * Bulk loader that builds every index order in parallel on top of the sequential base loader.
 * buildAllIndexes submits twelve tasks to a concurrent ExecutionGroup and waits for all of them.
 * Six MultiOrderLoadTasks each call the base class's buildOrderIndexFull with one triple order and
 * its shorter orders. Six SingleOrderLoadTasks each call buildTertiaryIndex for one context-last
 * order. All tasks share the same two page managers and the same progress monitor.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.concurrent.Callable;

final class DelayedConcurrentDiskIndexLoader extends SequentialDiskIndexLoader implements IndexBulkLoader {

	@Inject
	DelayedConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory statFactory, DiskFile.Factory diskFileFactory, @Assisted final Metadata options) throws IOException {
		super(statFactory, diskFileFactory, options);
	}

	@Override
	protected void buildAllIndexes(final PageManager primaryManager, final PageManager secondaryManager, final ProgressMonitor monitor) throws IOException, IndexException {
		try {
			// The first task carries four orders, so SPO is built together with SP, S and C; the
			// next two carry three orders and the last three MultiOrder tasks carry two, leaving
			// the rest null. executeAndWait blocks until every task has ended.
			ExecutionGroup.concurrent().add(new MultiOrderLoadTask(primaryManager, secondaryManager, IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C, monitor))
			            .add(new MultiOrderLoadTask(primaryManager, secondaryManager, IndexOrder.POS, IndexOrder.PO, IndexOrder.P, monitor))
			            .add(new MultiOrderLoadTask(primaryManager, secondaryManager, IndexOrder.OSP, IndexOrder.OS, IndexOrder.O, monitor))
			            .add(new MultiOrderLoadTask(primaryManager, secondaryManager, IndexOrder.PSO, IndexOrder.PS, monitor))
			            .add(new MultiOrderLoadTask(primaryManager, secondaryManager, IndexOrder.SOP, IndexOrder.SO, monitor))
			            .add(new MultiOrderLoadTask(primaryManager, secondaryManager, IndexOrder.OPS, IndexOrder.OP, monitor))
			            .add(new SingleOrderLoadTask(primaryManager, secondaryManager, IndexOrder.SPOC, monitor))
			            .add(new SingleOrderLoadTask(primaryManager, secondaryManager, IndexOrder.SOPC, monitor))
			            .add(new SingleOrderLoadTask(primaryManager, secondaryManager, IndexOrder.PSOC, monitor))
			            .add(new SingleOrderLoadTask(primaryManager, secondaryManager, IndexOrder.POSC, monitor))
			            .add(new SingleOrderLoadTask(primaryManager, secondaryManager, IndexOrder.OSPC, monitor))
			            .add(new SingleOrderLoadTask(primaryManager, secondaryManager, IndexOrder.OPSC, monitor)).executeAndWait();
		}
		catch (Exception e) {
			// Any exception escaping the group, including interruption, is rethrown as
			// IndexException.
			throw new IndexException(e);
		}
	}

	/**
	 * Common fields for a one-order task; only SingleOrderLoadTask extends it, while
	 * MultiOrderLoadTask keeps its own fields.
	 */
	private abstract class LoadTask implements Callable<Void> {

		protected final PageManager primaryManager;
		protected final PageManager secondaryManager;

		protected final IndexOrder order;

		protected final ProgressMonitor monitor;

		private LoadTask(final PageManager primaryManager, final PageManager secondaryManager, final IndexOrder order, final ProgressMonitor monitor) {
			this.primaryManager = primaryManager;
			this.secondaryManager = secondaryManager;

			this.order = order;

			this.monitor = monitor;
		}

	}

	private class SingleOrderLoadTask extends LoadTask {
		private SingleOrderLoadTask(final PageManager primaryManager, final PageManager secondaryManager, final IndexOrder order, final ProgressMonitor monitor) {
			super(primaryManager, secondaryManager, order, monitor);
		}

		@Override
		public Void call() throws Exception {
			buildTertiaryIndex(primaryManager, secondaryManager, order, monitor, null);
			return null;
		}
	}

	/**
	 * Holds up to four orders; the shorter constructors chain to the full one and fill the missing
	 * trailing orders with null.
	 */
	private class MultiOrderLoadTask implements Callable<Void> {
		private final PageManager primaryManager;
		private final PageManager secondaryManager;
		private final IndexOrder order;
		private final IndexOrder secondOrder;
		private final IndexOrder thirdOrder;
		private final IndexOrder fourthOrder;
		private final ProgressMonitor monitor;

		/**
		 * Two-order form, e.g. PSO with PS, leaving the third and fourth orders null.
		 */
		private MultiOrderLoadTask(final PageManager primaryManager, final PageManager secondaryManager, final IndexOrder order, final IndexOrder secondOrder, final ProgressMonitor monitor) {
			this(primaryManager, secondaryManager, order, secondOrder, null, monitor);
		}

		/**
		 * Three-order form, e.g. POS, PO and P, leaving the fourth order null.
		 */
		private MultiOrderLoadTask(final PageManager primaryManager, final PageManager secondaryManager, final IndexOrder order, final IndexOrder secondOrder, final IndexOrder thirdOrder, final ProgressMonitor monitor) {
			this(primaryManager, secondaryManager, order, secondOrder, thirdOrder, null, monitor);
		}

		private MultiOrderLoadTask(final PageManager primaryManager, final PageManager secondaryManager, final IndexOrder order, final IndexOrder secondOrder, final IndexOrder thirdOrder, final IndexOrder fourthOrder, final ProgressMonitor monitor) {
			this.primaryManager = primaryManager;
			this.secondaryManager = secondaryManager;
			this.order = order;
			this.secondOrder = secondOrder;
			this.thirdOrder = thirdOrder;
			this.fourthOrder = fourthOrder;
			this.monitor = monitor;
		}

		@Override
		public Void call() throws Exception {
			// All four orders go to the base class in one call, with null for any not given.
			buildOrderIndexFull(primaryManager, secondaryManager, order, secondOrder, thirdOrder, fourthOrder, monitor);
			return null;
		}
	}

}
