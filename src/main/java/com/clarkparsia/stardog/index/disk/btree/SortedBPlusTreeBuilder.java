package com.clarkparsia.stardog.index.disk.btree;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayDeque;
import com.carrotsearch.hppc.ObjectArrayList;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;

/**
 * A builder for B+tree indexes to populate them with values from an already
 * sorted data set rather than inserting the elements one by one.
 * <p>
 * Leaf pages are filled so that their size is less or equal to their max
 * page size.
 */
public class SortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

    /** keys compressor */
    private final SortedDataCompressor<T> compressor;
    /** key comparator */
    private final Comparator<T> comparator;
    /** page manager for writing and creating leaf pages */
    private final PageManager pageManager;
    /** root page for writing the page's keys */
    private final Page keysPage;
    /** root page for writing the pointers to leaf pages */
    private final Page pointersPage;
    /** we split pages after an estimated number of keys */
    private final int maxKeysPerPage;

    /**
     * Queue for storing keys for the page. When its size reaches
     * maxKeysPerPage, then the current page is full.
     */
    private final ObjectArrayDeque<T> pendingKeys = new ObjectArrayDeque<>();

    /** Stores the first key of each leaf page */
    private final ObjectArrayList<T> pageFirstKeys = new ObjectArrayList<>();
    /** Stores the id of each leaf page */
    private final LongArrayList pageIds = new LongArrayList();

    /**
     * One writer is reused for all leaf pages and reset onto each new page.
     */
    private PageByteWriter pageWriter;

    /**
     * The sum of the sizes reported by compressUntil, written out as the tree's total size.
     */
    private int totalSize;

    /**
     * Creates a new bulk builder for B+trees.
     * 
     * @param pageManager
     *            page manager for writing and creating leaf pages
     * @param keysPage
     *            root page for writing the page's keys
     * @param pointersPage
     *            root page for writing the pointers to leaf pages
     * @param compressor
     *            keys compressor
     * @param comparator
     *            key comparator
     */
    public SortedBPlusTreeBuilder(PageManager pageManager, Page keysPage,
            Page pointersPage, SortedDataCompressor<T> compressor,
            Comparator<T> comparator) {
        this.pageManager = pageManager;
        this.keysPage = keysPage;
        this.pointersPage = pointersPage;
        this.compressor = compressor;
        this.comparator = comparator;
        // An upper bound that assumes every key compresses to its minimum size. Page size 4096
        // with a minimum of 8 gives 512.
        maxKeysPerPage = pageManager.getPageSize() / compressor.compressedMinSize();
    }

	@Override
    public void add(T t) throws IOException {
        pendingKeys.addLast(t);
        // Flushes once the estimate is reached; compressUntil may fit fewer keys and leave the
        // rest pending.
        if (pendingKeys.size() == maxKeysPerPage) {
            flushPage();
        }
    }

    /**
     * One may change the keys added to the upper pages (by transforming them
     * using their prefix only, say)
     */
    protected T key(T k) {
        return k;
    }

    private void flushPage() throws IOException {
        Page page = pageManager.newPage();
        if (pageWriter == null) {
            pageWriter = page.write();
        } else {
            pageWriter.reset(page);
        }

        // The first key must be read before compressUntil drains the deque.
        pageFirstKeys.add(key(pendingKeys.getFirst()));
        pageIds.add(page.getID());

        // Keys written to the page are removed from the deque, and keys that did not fit stay for
        // the next page. The assert requires at least one key to be written.
        int pageTotalSize = compressor.compressUntil(new DequeIterator<>(pendingKeys), page.getMaxSize(), pageWriter);
        pageWriter.flush();
        totalSize += pageTotalSize;
        assert pendingKeys.size() < maxKeysPerPage;
    }

    /**
     * next() removes from the deque, so iterating consumes the pending keys.
     */
    private static final class DequeIterator<E> implements PeekingIterator<E> {

        private final ObjectArrayDeque<E> deque;

        public DequeIterator(ObjectArrayDeque<E> deque) {
            this.deque = deque;
        }

        @Override
        public boolean hasNext() {
            return !deque.isEmpty();
        }

        @Override
        public E peek() {
            return deque.getFirst();
        }

        @Override
        public E next() {
            return deque.removeFirst();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    private void finish() throws IOException {

        // consume all the rest of pending keys
        while (!pendingKeys.isEmpty()) {
            // Each flush takes at least one key, so the loop ends. The last page may be only
            // partly full.
            flushPage();
        }

        /*
         * Write the pointer keys
         */

        FlushableByteWriter keysWriter = keysPage.write();

        // The raw buffers can be longer than the list, so only elementsCount entries are written.
        // First keys and page ids stay parallel, in page order.
        compressor.compress(pageFirstKeys.buffer, pageFirstKeys.elementsCount,
                keysWriter);

        keysWriter.flush();

        FlushableByteWriter pointersWriter = pointersPage.write();
        Keys.POINTER_COMPRESSOR.compress(pointersWriter, totalSize,
                pageIds.buffer, pageIds.elementsCount);

        pointersWriter.flush();
    }

    //
    //
    // BPlusTreeBuilder impl
    //
    //

    @Override
    public BPlusTree<T> build() throws IOException {
        // The keys and pointer pages must be written before the tree is opened on them.
        finish();

        return BPlusTreeFactory.<T> factory().comparator(comparator)
                .compressor(compressor)
                .build(pageManager, keysPage, pointersPage);
    }

    /**
     * Nothing is held open here; all writing happens in build().
     */
    @Override
    public void close() throws IOException {
    }
}
