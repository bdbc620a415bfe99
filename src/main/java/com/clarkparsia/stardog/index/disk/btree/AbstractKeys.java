/*
 * Base for key maps whose sorted keys live in one page and whose data-page pointers live in
 * another, plus a running total size. The main constructor calls load at once, so a subclass's
 * load runs before that subclass's own field initialisers and constructor body. The copy
 * constructor shares the pages, comparator and compressor and takes over the size.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.KeysCursor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Page;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKeys<K> implements Keys<K> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractKeys.class);

    protected final Comparator<K> mComparator;

    protected final SortedDataCompressor<K> mCompression;

    protected final Page mPKeys;

    protected final Page mPPos;

    /**
     * Changed only through updateTotalSize and clear; ArrayKeys restores it from the positions
     * page in load and writes it back in save.
     */
    protected long mTotalSize;

    public AbstractKeys(Page keys, Page pointers, SortedDataCompressor<K> compression,
                              Comparator<K> comparator) throws IOException {
        mComparator = comparator;
        mCompression = compression;
        mPKeys = keys;
        mPPos = pointers;
        load();
    }

    protected AbstractKeys(AbstractKeys<K> other) {
        mComparator = other.mComparator;
        mCompression = other.mCompression;
        mPKeys = other.mPKeys;
        mPPos = other.mPPos;
        mTotalSize = other.mTotalSize;
    }

    @Override
    public long getTotalSize() {
        return mTotalSize;
    }

    @Override
    public void updateTotalSize(long increment) {
        mTotalSize += increment;
    }

    @Override
    public void clear() {
        // Resets only the size; a subclass must also empty its own key storage, as ArrayKeys does.
        mTotalSize = 0;
    }

    public String debugString() {
        StringBuilder sb = new StringBuilder();
        // Builds entries of the form key->page, each followed by a comma, in iteration order.
        for (KeysCursor<K> cursor : this) {
            long page = cursor.page;
            sb.append(cursor.key).append("->").append(page);
            sb.append(",");
        }
        return sb.toString();
    }

}
