package com.clarkparsia.stardog.index.disk;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.IndexComparators;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.NaryIndexType;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeFactory;
import com.clarkparsia.stardog.index.disk.store.DiskIndexUtils;
import com.clarkparsia.stardog.index.disk.store.compression.CindexCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.QuadCompressors;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.UnindexCompressor;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;

import java.io.Flushable;
import java.io.IOException;
import java.util.Comparator;

/**
 * <p>A collection of B+ tree indexes that correspond to {@link com.clarkparsia.stardog.index.IndexOrder}s and a
 * {@link com.clarkparsia.stardog.index.NaryIndexType}.</p>
 *
 * <p>A forest is composed of two paged memory managers: one for keys (see {@link Keys}) and one for data. The data
 * manager is shared by the quad, triple and context count trees.</p>
 *
 * @see BPlusTree
 * @see Keys
 */
public final class BPlusForest implements Flushable {


    /**
     * Kept only so getDirectory can return it; all reads and writes go through the two page
     * managers.
     */
    private final Directory directory;
    private final PageManager pages;
    private final PageManager keys;

    /**
     * Instances come only from the two factory methods, which differ only in whether existing
     * files are cleared.
     */
    private BPlusForest(Directory directory, PageManager pages, PageManager keys) {
        this.directory = directory;
        this.pages = pages;
        this.keys = keys;
    }

    /**
     * Opens the forest's files without clearing them, so trees built on it see data already on
     * disk.
     */
    public static BPlusForest createForest(Directory directory) throws IOException {
        return new BPlusForest(directory, DiskIndexUtils.createPages(directory), DiskIndexUtils.createKeys(directory));
    }

    /**
     * Creates the necessary files for the forest but also clears them if the files already exist on disk.
     * 
     * @param directory the directory holding the forest's files
     * @return the new forest
     * @throws IOException 
     */
    public static BPlusForest createClearForest(Directory directory) throws IOException {
        return new BPlusForest(directory, DiskIndexUtils.createClearPages(directory),
                               DiskIndexUtils.createClearKeys(directory));
    }

    public PageManager getPages() {
        return pages;
    }

    public PageManager getKeys() {
        return keys;
    }

    public BPlusTree<Quad> createQuadTree(IndexOrder order, NaryIndexType type) throws IOException {
        return createTree(order, type, QuadCompressors.createSortedCompressor(order), IndexComparators.Quads.get(order));
    }

    public BPlusTree<Triple> createTripleTree(IndexOrder order, NaryIndexType type) throws IOException {
        return createTree(order, type, UnindexCompressor.sorted(), IndexComparators.Triples.get(order));
    }

    public BPlusTree<ContextCount> createContextCountTree(NaryIndexType type) throws IOException {
        // Context count trees always use IndexOrder.C, so only the index type tells their key
        // pages apart.
        return createTree(IndexOrder.C, type, CindexCompressor.sorted(), IndexComparators.Contexts.get());
    }

    /**
     * Each tree gets its own keys page and positions page from the keys manager, chosen by order
     * and type, while every tree writes its data to the shared data manager. Two trees built with
     * the same order and type therefore use the same key pages.
     */
    protected <T> BPlusTree<T> createTree(IndexOrder order, NaryIndexType type, final SortedDataCompressor<T> compressor,
                                                 Comparator<T> comparator) throws IOException {
        Page keysPage = keys.getPage(DiskIndexUtils.getKeyPage(order, type), true);
        Page positionsPage = keys.getPage(DiskIndexUtils.getPositionsPage(order, type), true);

        return BPlusTreeFactory.<T>factory().comparator(comparator)
                                            .compressor(compressor)
                                            .build(pages, keysPage, positionsPage);
    }

    /**
     * Flushes both the data pages and the keys pages.
     */
    @Override
    public void flush() throws IOException {
        // Data pages are flushed before key pages; if the first flush throws, the keys are not
        // flushed.
        pages.flush();
        keys.flush();
    }

    public synchronized void close() throws IOException {
        // The finally block closes the keys even if closing the data pages throws; if both throw,
        // the exception from closing the keys is the one that propagates.
        try {
            pages.close();
        }
        finally {
            keys.close();
        }
    }

    public Directory getDirectory() {
        return directory;
    }
}
