/*
 * Holds a tree's keys in a sorted in-memory array with a parallel array of page IDs, so entry i
 * maps the key at i to pages[i]. load decompresses both from their pages, save writes them back,
 * and every edit changes both arrays at the same index. Lookups, deletes, updates and iterator
 * starts resolve a key to the entry whose page would hold it.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.KeysCursor;
import com.clarkparsia.stardog.index.disk.KeysIterator;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Uses a sorted array for the keys and a long array for the page positions
 * where the keys appear.
 *
 */
public final class ArrayKeys<K> extends AbstractKeys<K> {

    private SortedArray<K> sortedKeys;

    /**
     * Page IDs parallel to sortedKeys; the positions page stores them together with the total
     * size.
     */
    private long[] pages;

    public ArrayKeys(Page keys, Page pointers, SortedDataCompressor<K> compression, Comparator<K> comparator) throws IOException {
        super(keys, pointers, compression, comparator);
    }

    protected ArrayKeys(ArrayKeys<K> other) {
        super(other);
        // The page array is copied with Arrays.copyOf, so page edits on the copy do not reach this
        // instance.
        this.pages = Arrays.copyOf(other.pages, other.pages.length);
        this.sortedKeys = other.sortedKeys.copy();
    }

    @Override
    public Comparator<K> comparator() {
        return sortedKeys.comparator();
    }

    @Override
    public void load() throws IOException {

        Object[] keysAsArray = mCompression.decompress(mPKeys.read());
        int size = keysAsArray.length;

        sortedKeys = SortedArray.build((K[]) keysAsArray, mComparator);

        // The positions page decodes to the total size first and then the page array, whose length
        // must equal the key count.
        Pair<Long, long[]> positions = POINTER_COMPRESSOR.decompressToPair(mPPos.read());
        mTotalSize = positions.first;
        pages = positions.second;

        if (size != pages.length) {
            throw new AssertionError(size + "!=" + pages.length);
        }
        assert size == pages.length : size + "!=" + pages.length;

        if (sortedKeys.sizeAsInt() != pages.length) {
            LOGGER.warn("Problem reading keys: " + sortedKeys.sizeAsInt() + " != " + pages.length);
        }
    }

    @Override
    public void save() throws IOException {
        FlushableByteWriter buffer = mPKeys.write();
        mCompression.compress(sortedKeys.iterator(), buffer);
        buffer.flush();

        FlushableByteWriter bufferPP = mPPos.write();
        // The key count tells the compressor how many entries of pages to write.
        POINTER_COMPRESSOR.compress(bufferPP, mTotalSize, pages, sortedKeys.sizeAsInt());
        bufferPP.flush();
    }

    @Override
    public long getPage(K key) {
        // An exact match gives its index; a miss gives a negative code.
        int index = sortedKeys.search(key);

        if (index >= 0) {
            return this.pages[index];
        }
        else if (index == -1) {
            // less than minimum
            return NULL_PAGE;
        }
        else {
            // Any other miss is turned by normalizeBefore into a stored index, so a key that falls
            // between two entries gets an existing page instead of NULL_PAGE.
            return this.pages[ArrayUtil.normalizeBefore(index)];
        }
    }

    @Override
    public void insert(K key, long pageId) {
        // The page array is grown first, using the key count from before the insert, and the key
        // then goes in at the same index so both arrays stay aligned.
        final int index = sortedKeys.searchAfter(key);

        pages = ArrayUtil.insert(pages, sortedKeys.sizeAsInt(), index, pageId);
        sortedKeys.insertAt(index, key);
    }

    @Override
    public void delete(K key) {
        // The entry removed is the one whose page would hold key, found in the same way as in
        // update.
        int index = sortedKeys.searchBefore(key);
        ArrayUtil.delete(pages, sortedKeys.sizeAsInt(), index);
        sortedKeys.deleteAt(index);
    }

    /**
     * Replaces the key at the position found for {@code key} and sets its page.
     *
     * @param key
     * @param pageId
     */
    @Override
    public void update(K key, long pageId) {
        // Nothing is re-sorted, so the new key must keep its neighbours' order or later searches
        // go wrong. A key before every key replaces the first one, as in NavigableKeys.
        int index = Math.max(0, sortedKeys.searchBefore(key));

        sortedKeys.setAt(index, key);
        this.pages[index] = pageId;
    }

    private class ArrayIterator2 implements KeysIterator<K> {

        private int position;

        private final int end;

        private KeysCursor<K> cursor = new KeysCursor<K>();

        public ArrayIterator2(int position, int end) {
            this.position = position;
            this.end = end;
        }

        @Override
        public boolean hasNext() {
            return position < end;
        }

        @Override
        public KeysCursor<K> next() {
            // The same cursor object is overwritten on every call, so a caller must copy any
            // fields it wants to keep.
            cursor.key = sortedKeys.getAt(position);
            cursor.page = pages[position];
            position++;
            return cursor;
        }

        @Override
        public boolean skipToPageContaining(K key) {
            if (hasNext()) {
                K currentKey = sortedKeys.getAt(position);
                // Moves only forward: a key at or before the current one leaves the position as it
                // is; otherwise the search covers only the remaining range.
                if (mComparator.compare(key, currentKey) > 0) {
                    position = sortedKeys.searchBefore(key, position, end);
                }
            }
            return hasNext();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public KeysIterator<K> iteratorFrom(K key) {
        // Starts at the entry whose page would hold key, not at the first key not less than it.
        // A key before every key starts at the first entry, as in NavigableKeys.
        int index = Math.max(0, sortedKeys.searchBefore(key));

        return new ArrayIterator2(index, sortedKeys.sizeAsInt());
    }

    @Override
    public KeysIterator<K> iterator() {
        return new ArrayIterator2(0, sortedKeys.sizeAsInt());
    }

    @Override
    public ArrayKeys<K> copy() {
        return new ArrayKeys<K>(this);
    }

    @Override
    public void clear() {
        super.clear();
        sortedKeys.clear();
    }

    @Override
    public long getFirstPage() {
        // Both first and last page return NULL_PAGE when there are no keys.
        return sortedKeys.size() > 0 ? pages[0] : NULL_PAGE;
    }

    @Override
    public long getLastPage() {
        return sortedKeys.size() > 0 ? pages[sortedKeys.sizeAsInt() - 1] : NULL_PAGE;
    }

    public static class Factory implements Keys.Factory {
        @Override
        public <K> Keys<K> create(Page keys, Page positions, SortedDataCompressor<K> compression, Comparator<K> comparator)
            throws IOException {
            return new ArrayKeys<K>(keys, positions, compression, comparator);
        }
    }

    @Override
    public List<K> partitionKeys(int numPartitions) {
        // With fewer keys than partitions, every key is returned. Otherwise the keys at multiples
        // of size/numPartitions are taken; for example, 10 keys into 3 partitions gives indexes 0,
        // 3 and 6.
        if (sortedKeys.sizeAsInt() < numPartitions) {
            return Lists.newArrayList(sortedKeys.iterator());
        }
        else {
            // partition to size 'numPartitions' by taking evenly spaced keys
            int partitionSize = sortedKeys.sizeAsInt() / numPartitions;
            List<K> partitionedKeys = Lists.newArrayList();
            for (int i = 0; i < numPartitions; i++) {
                K partitionKey = sortedKeys.getAt(i * partitionSize);
                partitionedKeys.add(partitionKey);
            }
            return partitionedKeys;
        }
    }

}
