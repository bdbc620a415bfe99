/*
 * Keeps the entries of one B+ tree page in memory as a SortedArray ordered by the page comparator,
 * and forwards lookups, inserts, deletes, iteration and bulk changes to that array. A page is
 * built either by decompressing the bytes read from its disk Page or from a given array, and the
 * two paths pass different flags to AbstractTreePage. The nested Factory chooses between these
 * constructors, and split spreads the entries over new pages registered with a TreePageManager.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.TreePageManager;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.clarkparsia.stardog.util.BinaryFunction;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public class ArrayTreePage<T> extends AbstractTreePage<T> {

    /**
     * Sole holder of the page's entries; every query and update below goes through it.
     */
    protected SortedArray<T> mData;

    public ArrayTreePage(final SortedDataCompressor<T> theCompression, final Page thePage, final Comparator<T> theComp) throws IOException {
        super(theCompression, thePage, theComp, false);
        // The whole page is read and decompressed at construction, so all of its entries are in
        // memory before any call on this page.
        mData = SortedArray.build(mCompression.decompress(thePage.read()), mComparator);
    }

    public ArrayTreePage(final T[] theData, final SortedDataCompressor<T> theCompression, final Page thePage, final Comparator<T> theComp) {
        // Wraps the raw array in a SortedArray with the comparator first, so the private
        // constructor below serves both this path and Factory.createCopyPage.
        this(SortedArray.build(theData, theComp), theCompression, thePage, theComp);
    }

    private ArrayTreePage(final SortedArray<T> theData, final SortedDataCompressor<T> theCompression, final Page thePage, final Comparator<T> theComp) {
        super(theCompression, thePage, theComp, true);
        mData = theData;
    }

    private ArrayTreePage(final ArrayTreePage<T> thePage) {
        super(thePage);
        // Takes mData.copy() rather than the source array itself, unlike Factory.createCopyPage,
        // which passes the source's array directly.
        mData = thePage.mData.copy();
    }

    @Override
    public Comparator<T> comparator() {
        return mData.comparator();
    }

    @Override
    public void clear() {
        mData.clear();
    }

    @Override
    public ArrayTreePage<T> copy() {
        return new ArrayTreePage<T>(this);
    }

    @Override
    public long size() {
        return mData.size();
    }

    @Override
    public T getFirst() {
        return mData.first();
    }

    @Override
    public T getLast() {
        return mData.last();
    }

    @Override
    public boolean isEmpty() {
        return mData.size() == 0;
    }

    @Override
    public boolean insert(final T theElement) {
        return mData.insert(theElement);
    }

    @Override
    public boolean delete(final T theElement) {
        return mData.delete(theElement);
    }

    @Override
    public boolean contains(final T theElement) {
        return mData.contains(theElement);
    }

    @Override
    public List<TreePage<T>> split(final int theCount, final TreePageManager<T> theMgr) throws IndexException {
        final List<TreePage<T>> pages = Lists.newArrayListWithExpectedSize(theCount - 1);
        // Asks the array for theCount pieces; each piece becomes a new ArrayTreePage with no
        // backing Page and is handed to theMgr.newPage. The list holds the pages the manager
        // returns, in the order the pieces came back.
        final List<T[]> source = mData.split(theCount);

        for (T[] arr : source) {
            pages.add(theMgr.newPage(new ArrayTreePage<T>(arr, mCompression, null, mComparator)));
        }

        return pages;
    }

    @Override
    public SkippingIterator<T> iterator() {
        return mData.iterator();
    }

    @Override
    public SkippingIterator<T> iterator(final T theStart) {
        return mData.iterator(theStart);
    }

    @Override
    public SkippingIterator<T> iterator(final T theStart, final T theEnd) {
        return mData.iterator(theStart, theEnd);
    }

    @Override
    public List<SkippingIterator<T>> partitionedIterators(final int theCount) {
        return mData.partitionedIterators(theCount);
    }

    @Override
    public T get(final T theElement) {
        return mData.get(theElement);
    }

    @Override
    public boolean apply(final T theElement, final BinaryFunction<T, T, T> theFunc) throws IndexException {
        return mData.apply(theElement, theFunc);
    }

    @Override
    public boolean apply(final IndexedCollection<T> theChanges, final BinaryFunction<T, T, T> theFunc) throws IndexException {
        return mData.apply(theChanges, theFunc);
    }

    @Override
    public boolean applyChanges(final IndexedCollection<T> theChangesToApply,
                             final IndexedCollection<T> theChangesToUndo) throws IndexException {
        return mData.applyChanges(theChangesToApply, theChangesToUndo);
    }

    @Override
    public String toString() {
        // Identifies the page by the ID from AbstractTreePage, not by its contents.
        return "ArrayTreePage(" + getID() + ")";
    }

    public static class Factory implements TreePage.Factory {

        @Override
        public <T> TreePage<T> createEmptyPage(final Page thePage, final SortedDataCompressor<T> theComp, final Comparator<T> theComparator) {
            // An empty page starts from a zero-length array through the in-memory constructor, so
            // thePage is never read.
            return new ArrayTreePage<T>(ArrayUtil.newArray(0), theComp, thePage, theComparator);
        }

        @Override
        public <T> TreePage<T> createDiskPage(final Page thePage, final SortedDataCompressor<T> theComp, final Comparator<T> theComparator) throws IOException {
            // Loads the entries from thePage; an IOException from reading or decompressing
            // propagates to the caller.
            return new ArrayTreePage<T>(theComp, thePage, theComparator);
        }

        @Override
        public <T> TreePage<T> createCopyPage(final Page thePage, final TreePage<T> thePageToCopy) {
            ArrayTreePage<T> pageToCopy = (ArrayTreePage<T>) thePageToCopy;
            // The cast is unchecked, so thePageToCopy must be an ArrayTreePage or a
            // ClassCastException is thrown. The new page is bound to thePage but holds the same
            // SortedArray instance as the source page.
            return new ArrayTreePage<T>(pageToCopy.mData, pageToCopy.mCompression, thePage, pageToCopy.mComparator);
        }
    }
}
