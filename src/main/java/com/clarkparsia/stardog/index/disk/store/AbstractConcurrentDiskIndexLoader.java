package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexStrategy;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.disk.btree.UnsortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import static com.clarkparsia.stardog.index.IndexOptions.BULK_LOADER_OUTPUT;
import static com.clarkparsia.stardog.index.IndexOptions.INDEX_STRATEGY;
import static com.clarkparsia.stardog.index.IndexOrder.*;

abstract class AbstractConcurrentDiskIndexLoader extends AbstractDiskIndexLoader implements IndexBulkLoader {
    /**
     * Manager for bulk loading information into each index; a single loader will manage all indexes for one {@link IndexOrder} which
     * enables us to do this sorted merge operation once per order, instead of once per index.  There will be one OrderLoader per
     * {@link IndexOrder#isTertiary()} index.
     */
    private final OrderLoader[] orderLoaders;

    /**
     * Tasks are queued with add() and run only by executeAndWait().
     */
    private ExecutionGroup executionGroup = ExecutionGroup.concurrent();

    AbstractConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory statsFact,
                              DiskFile.Factory factory,
                              @Assisted Metadata options) throws IOException {
        super(statsFact, factory, options);

        IndexStrategy strat = mOptions.get(INDEX_STRATEGY);

        int ntertiary = 0;

        for (IndexOrder order : strat.getOrders()) {
            if (order.isTertiary()) {
                ntertiary++;
            }
        }

        // Sized by tertiary orders. createOrderLoaders must fill exactly this many slots, one per
        // tertiary order in the strategy.
        orderLoaders = new OrderLoader[ntertiary];

        createOrderLoaders();
    }

    private void createOrderLoaders() throws IOException {
        IndexStrategy strat = mOptions.get(INDEX_STRATEGY);

        int idx = 0;

        if (strat.contains(SPO)) {
            // Only the SPO loader also feeds the context index C. The other triple orders carry
            // just their binary and unary companions, and quad orders below carry none.
            orderLoaders[idx++] = new OrderLoader(SPO, SP, S, C);
        }

        if (strat.contains(POS)) {
            orderLoaders[idx++] = new OrderLoader(POS, PO, P);
        }

        if (strat.contains(OSP)) {
            orderLoaders[idx++] = new OrderLoader(OSP, OS, O);
        }

        if (strat.contains(PSO)) {
            orderLoaders[idx++] = new OrderLoader(PSO, PS);
        }

        if (strat.contains(SOP)) {
            orderLoaders[idx++] = new OrderLoader(SOP, SO);
        }

        if (strat.contains(OPS)) {
            orderLoaders[idx++] = new OrderLoader(OPS, OP);
        }

        IndexOrder[] quadOrders = { SPOC, SOPC, PSOC, POSC, OSPC, OPSC };

        for (IndexOrder order : quadOrders) {
            if (strat.contains(order)) {
                orderLoaders[idx++] = new OrderLoader(order);
            }
        }
    }

    /**
     * Reads all quads that will be loaded into the index from the input (subclass responsibility) and should call
     * the {@link #addQuads(QuadList)} method any time the write buffer is filled.
     */
    protected abstract void loadQuads() throws ExecutionException, InterruptedException;

    /**
     * The first wait finishes the flushes queued by the previous call, so every builder buffer is
     * empty before new quads are copied in. The QuadList capacity must therefore not exceed the
     * builders' bucket size.
     */
    protected synchronized void addQuads(final QuadList quads) throws ExecutionException, InterruptedException {
        executionGroup.executeAndWait();

        // write all of the quads into the tree builders.
        for (OrderLoader order : orderLoaders) {
            // Every loader copies from the same shared array, one task per order.
            executionGroup.add(order.addQuads(quads.quads, quads.size));
        }

        // All copies must finish before returning, because the caller refills the same array after
        // clear().
        executionGroup.executeAndWait();

        // reset the quad list and queue a flush of every tree builder, writing out the buffered quads as a bucket
        quads.clear();

        for (OrderLoader order : orderLoaders) {
            // Flushes are only queued here. They sort and write while the caller reads the next
            // batch, and they run at the next addQuads or in buildIndexData.
            executionGroup.add(order.flush());
        }
    }

    @Override
    protected void buildIndexData() throws IndexException {
        try {
            loadQuads();

            // Runs the flushes queued by the last addQuads call.
            executionGroup.executeAndWait();

            // The total is the triple count times the loader count, since each loader's merge
            // reports one increment per item it flushed.
            ProgressMonitor monitor = ProgressMonitor.create("Creating index", orderLoaders.length * getTripleCount(), mOptions.get(BULK_LOADER_OUTPUT));

            for (OrderLoader order : orderLoaders) {
                executionGroup.add(order.finish(monitor));
            }

            executionGroup.executeAndWait();

            monitor.stop();
        }
        catch (Exception e) {
            throw new IndexException(e);
        }
    }

    private class OrderLoader {
        /**
         * The {@link IndexOrder} of the tertiary index
         */
        private final IndexOrder primaryOrder;

        /**
         * The {@link IndexOrder} of the binary index built alongside, or null if not applicable
         */
        private final IndexOrder binaryOrder;

        /**
         * The {@link IndexOrder} of the unary index built alongside, or null if not applicable
         */
        private final IndexOrder unaryOrder;

        /**
         * The {@link IndexOrder} of the context index built alongside, or null if not applicable
         */
        private final IndexOrder contextOrder;

        private UnsortedBPlusTreeBuilder<Quad> treeBuilder;

        private BindexUnindexBuilder bindexBuilder;

        private OrderLoader(IndexOrder order) throws IOException {
            // this constructor is only valid for quad orders.
            this(order, null, null, null);
        }

        private OrderLoader(IndexOrder primaryOrder, IndexOrder binaryOrder) throws IOException {
            // this constructor is only valid for triple orders
            this(primaryOrder, binaryOrder, null, null);
        }

        private OrderLoader(IndexOrder primaryOrder, IndexOrder binaryOrder, IndexOrder unaryOrder) throws IOException {
            // this constructor is only valid for triple orders
            this(primaryOrder, binaryOrder, unaryOrder, null);
        }

        private OrderLoader(IndexOrder primaryOrder,
                            IndexOrder binaryOrder,
                            IndexOrder unaryOrder,
                            IndexOrder contextOrder) throws IOException {
            this.primaryOrder = primaryOrder;
            this.binaryOrder = binaryOrder;
            this.unaryOrder = unaryOrder;
            this.contextOrder = contextOrder;

            PageManager manager = mForest.getPages();
            PageManager keys = mForest.getKeys();

            if (binaryOrder == null) {
                bindexBuilder = null;
            }
            else {
                bindexBuilder = BindexUnindexBuilder.create(mOptions, mDirectory, manager, keys, binaryOrder, unaryOrder, contextOrder);
            }

            treeBuilder = DiskIndexUtils.createUnsortedTreeBuilder(mOptions, mDirectory, manager, keys, primaryOrder, bindexBuilder);
        }

        Callable<Void> addQuads(final Quad[] quads, final int size) {
            return new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    treeBuilder.add(quads, size);

                    return null;
                }

            };
        }

        Callable<Void> flush() {
            return new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    treeBuilder.flush();

                    return null;
                }

            };
        }

        Callable<Void> finish(final ProgressMonitor monitor) {
            return new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    // This flush happens before the monitor swap, so sorting the last bucket is
                    // reported to the earlier monitor and not to the index-creation monitor.
                    treeBuilder.flush();

                    treeBuilder.setProgressMonitor(monitor);

                    mIndexDataBuilder.tertiary(primaryOrder, treeBuilder.build());

                    IndexStrategy strat = mOptions.get(INDEX_STRATEGY);

                    // bindexBuilder is non-null exactly when binaryOrder is. Every constructor
                    // that sets a unary or context order also sets a binary one.
                    if (binaryOrder != null) {
                        // if the binary order is enabled, then add the bindex
                        if (strat.contains(binaryOrder)) {
                            mIndexDataBuilder.binary(binaryOrder, bindexBuilder.buildBindex());
                        }

                        // The context-last variant comes from the same builder and is added only
                        // if its flipped order is in the strategy.
                        if (strat.contains(binaryOrder.flipContext())) {
                            mIndexDataBuilder.binary(binaryOrder.flipContext(), bindexBuilder.buildContextLastBindex());
                        }
                    }

                    if (unaryOrder != null) {
                        // if the unary order is enabled, then add the unindex
                        if (strat.contains(unaryOrder)) {
                            mIndexDataBuilder.unary(unaryOrder, bindexBuilder.buildUnindex());
                        }

                        if (strat.contains(unaryOrder.flipContext())) {
                            mIndexDataBuilder.unary(unaryOrder.flipContext(), bindexBuilder.buildContextLastUnindex());
                        }
                    }

                    if (contextOrder != null) {
                        if (strat.contains(C)) {
                            mIndexDataBuilder.context(bindexBuilder.buildCindex());
                        }
                    }

                    treeBuilder.close();

                    // clear the builders to ensure they can be GC'ed
                    treeBuilder = null;
                    bindexBuilder = null;

                    return null;
                }

            };
        }

    }

    protected static class QuadList {
        private final Quad[] quads;

        private int size;

        public QuadList(int size) {
            quads = new Quad[size];

            this.size = 0;
        }

        public boolean add(Quad quad) {
            // Returns true once the array is full. The caller must then pass the list to addQuads
            // before adding again, or the next add overruns the array.
            quads[size++] = quad;

            return size == quads.length;
        }

        public void clear() {
            // Only the count resets. The array and its old entries are reused and overwritten by
            // later adds.
            size = 0;
        }

    }
}
