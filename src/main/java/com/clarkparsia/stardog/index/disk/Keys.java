package com.clarkparsia.stardog.index.disk;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.index.disk.store.compression.LongCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Page;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * The keys of a B+ tree, kept in a separate persistent container and mapped
 * to the pages (positions) where the corresponding data is stored.
 *
 */
public interface Keys<K> extends Copyable<Keys<K>>, Iterable<KeysCursor<K>> {

    /**
     * Used to indicate that a page is null
     */
    static final long NULL_PAGE = -1;

    /**
     * Shared by all implementations to encode the page pointers saved alongside the keys.
     */
    static final LongCompressor POINTER_COMPRESSOR = new LongCompressor();

    Comparator<K> comparator();

    /**
     * ArrayKeys returns NULL_PAGE for a key that sorts before every stored key, otherwise the page
     * of the nearest key not after it.
     */
    long getPage(K key);

    void insert(K key, long value);

    void delete(K key);

    void update(K key, long value);

    void load() throws IOException;

    void save() throws IOException;

    KeysIterator<K> iterator();

    KeysIterator<K> iteratorFrom(K key);

    List<K> partitionKeys(int numPartitions);

    long getFirstPage();

    long getLastPage();

    /**
     * Changed only through updateTotalSize; clear resets it to zero.
     */
    long getTotalSize();

    /**
     * Adds the given {@code increment} to the total size of this keys structure.
     *
     * @param increment the amount to add
     */
    void updateTotalSize(long increment);

    void clear();

    public static interface Factory {
        <K> Keys<K> create(Page keysPage, Page positionsPage, SortedDataCompressor<K> compressor, Comparator<K> comparator) throws IOException;
    }

}
