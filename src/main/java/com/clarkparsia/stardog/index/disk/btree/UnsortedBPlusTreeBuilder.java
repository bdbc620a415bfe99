package com.clarkparsia.stardog.index.disk.btree;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.clarkparsia.common.collect.ArrayIterator;
import com.clarkparsia.stardog.index.AddListener;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.clarkparsia.stardog.util.Sorter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base class for bulk loading a set of items into a {@link BPlusTree}.  Builders should
 * be in {@link com.clarkparsia.stardog.index.disk.store.DiskOptions#bulkLoadingBucketSize(com.clarkparsia.stardog.metadata.Metadata)} items,
 * buffering them in a large array which, when filled, is then sorted (in place), and written to disk as an
 * immutable bucket.  These buckets can then be streamed merged together to build the underlying B+ tree structure used
 * by normal indexes.
 * </p>
 * <p>
 * All abstract methods called by this class may throw an {@link IOException}
 * </p>
 */
public abstract class UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {
    /**
     * Builds a tree from items added in any order. Full buffers are sorted and written out as
     * buckets, and build() merges those buckets into one sorted, duplicate-free stream of pages.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(UnsortedBPlusTreeBuilder.class);

    private final Metadata metadata;

    private final PageManager pageManager;

    private final Page keyPage;
    private final Page pointerPage;

    protected final SortedDataCompressor<T> mCompression;

    private final Comparator<T> comparator;

    private ProgressMonitor progressMonitor;

    private final AddListener<T> listener;

    private final List<BucketRange> bucketRanges;

    private T[] buffer;
    private int bufferCount;

    private Sorter<T> sorter;

    private int flushedCount;

    public UnsortedBPlusTreeBuilder(Metadata metadata,
                                    PageManager pageManager,
                                    Page keyPage, Page pointerPage,
                                    SortedDataCompressor<T> compressor, Comparator<T> comparator,
                                    ProgressMonitor monitor, AddListener<T> listener) throws IOException {
        this.metadata = metadata;
        this.pageManager = pageManager;
        this.keyPage = keyPage;
        this.pointerPage = pointerPage;
        this.mCompression = compressor;
        this.comparator = comparator;
        this.progressMonitor = monitor;
        this.listener = listener;

        int bucketSize = DiskOptions.bulkLoadingBucketSize(metadata);

        // alloc a new array for bulk loading
        buffer = ArrayUtil.newArray(bucketSize);

        bufferCount = 0;

        sorter = new Sorter<T>(bucketSize);

        bucketRanges = Lists.newArrayList();
    }

    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    public void setProgressMonitor(ProgressMonitor monitor) {
        this.progressMonitor = monitor;
    }

    /**
     * Add a new item into the buffer, which implicitly calls {@link #flush()} if the
     * the {@link #isBufferFull()} returns true.
     *
     * @param item
     * @throws IOException
     */
    @Override
    public void add(T item) throws IOException {
        // A full buffer is flushed right here, so each single add finds a free slot.
        buffer[bufferCount ++] = item;

        if (isBufferFull()) {
            flush();
        }
    }

    /**
     * Add as many items into the data using as many as provided (assuming that the items.length <
     * getBufferRemaining()).
     *
     * @param items
     * @throws IOException
     */
    public void add(T[] items, int count) throws IOException {
        // This bulk add does not flush. Callers must keep count within getBufferRemaining() and
        // call flush() themselves.
        System.arraycopy(items, 0, buffer, bufferCount, count);

        bufferCount += count;
    }

    public boolean isBufferFull() {
        return bufferCount == buffer.length;
    }

    public int getBufferRemaining() {
        return buffer.length - bufferCount;
    }

    public void flush() throws IOException {
        // An empty buffer writes no bucket. Every recorded bucket therefore holds at least one
        // item, which the merge queue needs because its comparator peeks at each bucket's head.
        if (bufferCount == 0) {
            return;
        }

        T[] bufferCopy = buffer;

        // null out the buffer while it is sorted and written out as a bucket
        buffer = null;

        // Only the first bufferCount slots are sorted. Slots past that may still hold items from
        // an earlier bucket.
        sorter.sort(bufferCopy, 0, bufferCount, comparator);

        progressMonitor.increment(bufferCount);

        PeekingIterator<T> iter = new ArrayIterator<T>(bufferCopy, 0, bufferCount);

        assert iter.hasNext();

        BucketRange range = writeBucket(iter);

        bucketRanges.add(range);

        // This counts every item added, duplicates included. mergeBuckets compares it with the
        // unique count to settle progress.
        flushedCount += bufferCount;

        bufferCount = 0;

        // The same array is reused for the next bucket, so no new array is allocated per flush.
        buffer = bufferCopy;
    }

    protected abstract BucketRange writeBucket(PeekingIterator<T> iterator)
            throws IOException;

    protected abstract PeekingIterator<T> readBucket(BucketRange range) throws IOException;

    @Override
    public BPlusTree<T> build() throws IOException {
        flush();

        // not necessary anymore
        buffer = null;
        sorter = null;

        LOGGER.debug("{} buckets created", bucketRanges.size());

        // With no buckets the merge still runs on an empty iterator, so the key and pointer pages
        // are written with zero entries.
        PeekingIterator<T> iter = bucketRanges.isEmpty()
                ? Iterators.peekingIterator(Iterators.<T>emptyIterator())
                : new MergingIterator(createMergeQueue());

        mergeBuckets(iter);

        BPlusTreeFactory<T> fact = BPlusTreeFactory.factory();

        return fact.comparator(comparator).compressor(mCompression).build(pageManager, keyPage, pointerPage);
    }

    private PriorityQueue<PeekingIterator<T>> createMergeQueue() throws IOException {
        // The queue is ordered by each bucket's current head item. Its initial capacity is nonzero
        // here because build() only calls this when at least one bucket exists.
        PriorityQueue<PeekingIterator<T>> queue = new PriorityQueue<PeekingIterator<T>>(
                bucketRanges.size(), new Comparator<PeekingIterator<T>>() {
            @Override
            public int compare(PeekingIterator<T> o1, PeekingIterator<T> o2) {
                T i1 = o1.peek();
                T i2 = o2.peek();

                return comparator.compare(i1, i2);
            }

        });

        for (BucketRange range : bucketRanges) {
            PeekingIterator<T> iter = readBucket(range);

            // An empty bucket would break the peek in the queue comparator.
            assert iter.hasNext();

            // stick the bucket's iterator in the queue
            queue.add(iter);
        }

        return queue;
    }

    protected void mergeBuckets(PeekingIterator<T> iterator) throws IOException {
        ObjectArrayList<T> headerKeys = new ObjectArrayList<T>();
        LongArrayList headerValues = new LongArrayList();

        boolean hasNext = iterator.hasNext();

        // No data page is allocated when there is nothing to merge.
        Page page = hasNext ? pageManager.newPage() : null;
        PageByteWriter writer = hasNext ? page.write() : null;

        long offset = 0;

        while (iterator.hasNext()) {
            // the next item will be the first key in the bucket
            T header = iterator.peek();

            // count is the number of items placed on this page. The peeked header is the page's
            // first key.
            int count = mCompression.compressUntil(iterator, page.getMaxSize(), writer);

            offset += count;

            progressMonitor.increment(count);

            // headerKeys and headerValues stay index-aligned, pairing each page's first key with
            // its page id. The keys ascend because the merged stream is sorted.
            headerKeys.add(header);
            headerValues.add(page.getID());

            writer.flush();

            // A new page is taken only while items remain, so no empty trailing page is written.
            if (iterator.hasNext()) {
                page = pageManager.newPage();

                writer.reset(page);
            }
        }

        // offset counts unique items and flushedCount counts all items. For example, 10 flushed
        // and 8 unique gives a further increment of 2, so each builder reports its full flushed
        // count.
        if (flushedCount > offset) {
            progressMonitor.increment(flushedCount - offset);
        }

        PageByteWriter keysWriter = keyPage.write();

        mCompression.compress(headerKeys.buffer, headerKeys.elementsCount, keysWriter);

        keysWriter.flush();

        PageByteWriter pointerWriter = pointerPage.write();

        // offset is the total number of unique items across all pages.
        Keys.POINTER_COMPRESSOR.compress(pointerWriter, offset, headerValues.buffer,
                headerValues.elementsCount);

        pointerWriter.flush();
    }

    @Override
    public void close() throws IOException {
        buffer = null;
    }

    /**
     * A tuple class which just holds a beginning and ending offset into some underlying file marking the
     * start and end offsets of the data for the given bucket.
     */
    protected static class BucketRange {
        public final long begin;
        public final long end;

        public BucketRange(long begin, long end) {
            this.begin = begin;
            this.end = end;
        }

    }

    /**
     * A iterator which merges all poeekingIterator iterators while skipping duplicates and advoiding any memory issue by ensuring
     * only one item per iterator is in memory at any point in time.
     */
    private class MergingIterator extends UnmodifiableIterator<T> implements PeekingIterator<T> {
        /**
         * Holds at most one pending item per bucket, and each bucket is re-queued only while it
         * has items left.
         */
        private final PriorityQueue<PeekingIterator<T>> queue;

        private T peeked;
        private T last;

        private MergingIterator(PriorityQueue<PeekingIterator<T>> queue) {
            this.queue = queue;
            // Primed here so hasNext() is correct before the first next().
            this.peeked = nextUnique();
        }

        @Override
        public boolean hasNext() {
            // null marks the end of the merge, so buckets must not contain null items.
            return peeked != null;
        }

        @Override
        public T next() {
            // The listener sees each unique item once, in sorted order, as it is consumed.
            if (listener != null) {
                listener.added(peeked);
            }

            last = peeked;

            peeked = nextUnique();

            return last;
        }

        @Override
        public T peek() {
            return peeked;
        }

        private T nextUnique() {
            while (!queue.isEmpty()) {
                PeekingIterator<T> i = queue.remove();

                T t = i.next();

                if (i.hasNext()) {
                    queue.add(i);
                }

                // Duplicates are caught only against the previous item. This works because sorted
                // buckets merged in order put equal items side by side, which requires the
                // comparator to treat equal items as ties. last is null at the start, so the first
                // item is always kept.
                if (!t.equals(last)) {
                    return t;
                }
            }

            return null;
        }

    }
}
