/*
 * Base for tree pages that holds the backing page, its comparator and compressor, and a flag for a
 * page not yet written. persist streams the subclass's elements through the compressor into the
 * page's writer, bounded by the page's maximum size, and fails when fewer elements fit than the
 * page holds. A copy can only be made of a page that is not new, and the two-way split is handed
 * to the subclass's general split.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.TreePageFullException;
import com.clarkparsia.stardog.index.disk.TreePageManager;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.Page;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partial implementation of the {@link TreePage}.
 *
 *
 */
public abstract class AbstractTreePage<T> implements TreePage<T> {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractTreePage.class);

    protected final Comparator<T> mComparator;

    protected final SortedDataCompressor<T> mCompression;

    private Page page;

    /**
     * True until persist is first called, whether or not that call succeeds; copies always start
     * false.
     */
    private boolean newFlag;

    protected AbstractTreePage(SortedDataCompressor<T> compression, Page page, Comparator<T> comparator, boolean newFlag) {
        this.page = page;
        mComparator = comparator;
        mCompression = compression;
        this.newFlag = newFlag;
    }

    protected AbstractTreePage(AbstractTreePage<T> other) {
        Preconditions.checkArgument(!other.isNew());
        page = other.page;
        mComparator = other.mComparator;
        mCompression = other.mCompression;
        newFlag = false;
    }

    @Override
    public SortedDataCompressor<T> getCompressor() {
        return mCompression;
    }

    @Override
    public void persist() throws IndexException, TreePageFullException {
    	try {
            // compressUntil writes elements until the size limit n is reached, and its count is
            // compared with size(). For example, with 100 elements and room for 80, it returns 80,
            // TreePageFullException(80) is thrown and the flush is skipped.
            int n = page.getMaxSize();
            FlushableByteWriter buffer = page.write();
            final PeekingIterator<T> iterator = Iterators.peekingIterator(iterator());
            int compressedLength = mCompression.compressUntil(iterator, n, buffer);

            if (compressedLength < size()){
                throw new TreePageFullException(compressedLength);
            }
            buffer.flush();
        } catch (IOException e) {
    		throw new IndexException(e);
        } finally {
            // the flag is cleared whether or not writing succeeded
            newFlag = false;
        }
    }

    @Override
    public long getID() {
        return page.getID();
    }

    public boolean isFull() {
        // never reports the page as full
        return false;
    }

    @Override
    public boolean isNew() {
        return newFlag;
    }

    @Override
    public TreePage<T> split(TreePageManager<T> manager) throws IndexException {
        // Returns the first of the two resulting pages.
        return split(2, manager).get(0);
    }

    protected SortedDataCompressor<T> getCompression() {
    	return mCompression;
    }

    protected Comparator<T> getComparator() {
    	return mComparator;
    }
}
