/*
 * Holds one B+tree leaf page in one of two modes. In lazy mode it keeps a CloneableByteReader over
 * the compressed page bytes and decompresses on the fly. In eager mode the whole page is
 * decompressed into a SortedArray. The mode is set by whether reader is non-null, and loadArray
 * moves a page from lazy to eager once, with no way back. getFirst, isEmpty and the three iterator
 * methods stay lazy by running a LazyPageIterator over a clone of the reader, while lookups, size,
 * split and every mutation force the load first.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.TreePageManager;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.CloneableByteReader;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.clarkparsia.stardog.util.BinaryFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A TreePage implementation that lazily loads compressed data on page iteration. 
 */
public class LazyArrayTreePage<T> extends AbstractTreePage<T> {

	/** 
	 * Optionally stores decompressed page data. 
	 **/
    private SortedArray<T> array = null;
	
	/**
	 * Reader used in lazy mode to read compressed page data.
	 */
	private CloneableByteReader reader;

	/**
	 * Create a page from data read from disk.
	 *
	 * @param compression
	 * @param page
	 * @throws java.io.IOException
	 */
	public LazyArrayTreePage(final SortedDataCompressor<T> compression, final Page page, final Comparator<T> comparator) throws IOException {
		super(compression, page, comparator, false);
		// The cast requires the page's reader to support cloning, since each lazy iterator takes
		// its own clone and the shared reader is only repositioned by loadArray.
		reader = (CloneableByteReader) page.read();
	}

	/**
	 * Create a page from data that was not read page from disk.
	 *
	 * @param sorted
	 * @param compression
	 * @param page
	 * @param comparator
	 */
	public LazyArrayTreePage(final T[] sorted, final SortedDataCompressor<T> compression, final Page page, final Comparator<T> comparator) {
		this(SortedArray.build(sorted, comparator), compression, page, comparator);
	}

	/**
	 * Internal constructor, used when we have no page to be read in lazy mode (new empty page or copy) and
	 * have already an up-to-date in-memory array to use.
	 *
	 * @param array   held array.
	 * @param compression
	 * @param page
	 * @param comparator
	 */
	private LazyArrayTreePage(final SortedArray<T> array, final SortedDataCompressor<T> compression, final Page page, final Comparator<T> comparator) {
		super(compression, page, comparator, true);
		this.array = array;
		// Eager from the start: with reader null, isLazy is false, so no method tries to
		// decompress.
		discardReader();
	}

	/**
	 * Copy constructor
	 *
	 * @param other
	 * @throws java.io.IOException
	 */
	private LazyArrayTreePage(final LazyArrayTreePage<T> other) throws IOException {
		super(other);
		// A lazy source passes its reader reference on without cloning; an eager source gets its
		// array copied, so edits to the copy leave the source's array alone.
		if (other.isLazy()) { // other is in lazy mode
			reader = other.reader;
		} else { // other is in eager mode

			// Copy the sorted data
			array = other.array.copy();
		}
	}

	private SortedArray<T> getArray() {
		return array;
	}

	private void discardReader() {
		reader = null;
	}

	private void loadArray() {
		try {
			// Rewinds first because the shared reader may already have been read from; the whole
			// page is then decompressed and the reader dropped, so every later call uses the
			// array.
			reader.setPosition(0);

			array = SortedArray.build(mCompression.decompress(reader), mComparator);
			discardReader();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isLazy() {
		return reader != null;
	}

	@Override
	public T getFirst() {
		// Reads only the first element through a lazy iterator instead of loading the page; an
		// empty page gives null.
		if (isLazy()) {
			SkippingIterator<T> iter = iterator();
			return iter.hasNext() ? iter.next() : null;
		}

		return array.first();
	}

	@Override
	public T getLast() {
		// The last element needs the whole page, so this switches the page to eager mode.
		if (isLazy()) {
			loadArray();
		}
		return array.last();
	}

    @Override
    public boolean isEmpty() {
    	if (isLazy()) {
    		return !iterator().hasNext();
    	}
        return array.size() == 0;
    }

    @Override
	public List<TreePage<T>> split(final int pageCount, final TreePageManager<T> pageManager) throws IndexException, IllegalArgumentException {
		if (isLazy()) {
			loadArray();
		}

		// Each chunk from array.split becomes an eager page with no backing Page yet, and the list
		// holds whatever pageManager.newPage returns for it.
		final List<TreePage<T>> pages = Lists.newArrayListWithExpectedSize(pageCount-1);
		final List<T[]> sorts = array.split(pageCount);
		for (final T[] sort : sorts) {
			final LazyArrayTreePage<T> page = new LazyArrayTreePage<T>(sort, mCompression, null, mComparator);
			pages.add(pageManager.newPage(page));
		}
		return pages;
	}

	@Override
	public boolean applyChanges(final IndexedCollection<T> inserts, final IndexedCollection<T> deletes) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.applyChanges(inserts, deletes);
	}

	@Override
	public Comparator<T> comparator() {
		return mComparator;
	}

	@Override
	public boolean insert(final T key) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.insert(key);
	}

	@Override
	public boolean delete(final T key) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.delete(key);
	}

	@Override
	public boolean contains(final T key) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.contains(key);
	}

	@Override
	public boolean apply(final T key, final BinaryFunction<T, T, T> applicator) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.apply(key, applicator);
	}

	@Override
	public boolean apply(final IndexedCollection<T> collection, final BinaryFunction<T, T, T> applicator) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.apply(collection, applicator);
	}

	@Override
	public T get(final T key) throws IndexException {
		if (isLazy()) {
			loadArray();
		}

		return array.get(key);
	}

	@Override
	public SkippingIterator<T> iterator(final T start, final T end) {
		// Lazy iterators treat start as inclusive and end as exclusive (see LazyPageIterator); in
		// eager mode the bounds follow SortedArray.
		return isLazy() ? new LazyPageIterator(reader, start, end) : array.iterator(start, end);
	}

	@Override
	public SkippingIterator<T> iterator(final T start) {
		return isLazy() ? new LazyPageIterator(reader, start, null) : array.iterator(start);
	}

	@Override
	public SkippingIterator<T> iterator() {
		return isLazy() ? new LazyPageIterator(reader, null, null) : array.iterator();
	}

	@Override
	public List<SkippingIterator<T>> partitionedIterators(final int numThreads) {
		if (isLazy()) {
			loadArray();
		}

		return array.partitionedIterators(numThreads);
	}

	@Override
	public long size() {
		if (isLazy()) {
			loadArray();
		}

		return array.size();
	}

	@Override
	public void clear() throws IndexException {
		if (isLazy()) {
			loadArray();
		}
		array.clear();
	}

	@Override
	public IndexedCollection<T> copy() {
		try {
			return new LazyArrayTreePage<T>(this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "LazyArrayTreePage(" + getID() + ")" + (isLazy() ? ", lazy mode" : ", eager mode");
	}

	public static class Factory implements TreePage.Factory {

		@Override
		public <T> TreePage<T> createEmptyPage(final Page page, final SortedDataCompressor<T> compression, final Comparator<T> comparator) {
			return new LazyArrayTreePage<T>(ArrayUtil.<T>newArray(0), compression, page, comparator);
		}

		@Override
		public <T> TreePage<T> createDiskPage(final Page page, final SortedDataCompressor<T> compression, final Comparator<T> comparator) throws IOException {
			return new LazyArrayTreePage<T>(compression, page, comparator);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> TreePage<T> createCopyPage(final Page page, final TreePage<T> otherPage) {
			// Forces the source page to eager mode, then gives the new page the same SortedArray
			// object that getArray returns, without the copy made by the copy constructor.
			final LazyArrayTreePage<T> other = (LazyArrayTreePage<T>) otherPage;

			if (other.isLazy()) {
				other.loadArray();
			}
			return new LazyArrayTreePage<T>(other.getArray(), other.getCompression(), page, other.getComparator());
		}
	}

	/**
	 * Streams elements from the compressed page through decompressLazy, holding at most one
	 * element read ahead in pending; elements at or beyond upperBound end the iteration, and a
	 * null bound means no limit.
	 */
	class LazyPageIterator implements SkippingIterator<T> {

		private final ByteReader reader;
		private final PeekingIterator<T> decompressed;
		private final T upperBound;
		private T pending = null;

		private LazyPageIterator(final CloneableByteReader reader, final T start, final T end) {
			try {
				// Cloning gives this iterator its own read position, so several iterators over one
				// page don't move each other or the page's reader.
				this.reader = reader.clone();
				this.decompressed = getCompression().decompressLazy(this.reader);
				this.upperBound = end;

				// Advance iterator to start
				if (start != null) {
					// Leaves the first element not below start in pending, so the first next
					// returns it; start is inclusive.
					advanceTo(start);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNext() {
			// A pending element was already checked against the bound, either here or in
			// advanceTo.
			if (pending != null) return true;

			if (decompressed.hasNext()) {
				pending = decompressed.next();
				// Only elements strictly below upperBound count: with bound 8, elements 5 then 8
				// give true then false, and pending is cleared so 8 is never returned.
				if (upperBound == null || getComparator().compare(upperBound, pending) > 0) {
					return true;
				}
				pending = null;
			}

			return false;
		}

		@Override
		public T next() {
			if (pending == null && !hasNext()) { // !pending && cant advance
				throw new NoSuchElementException();
			}

			return takePending();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This iterator cannot remove elements, use delete(T elem) method on the page");
		}

		@Override
		public T skipTo(final T key) {
			// advanceTo leaves the match in pending, so next only takes it; null means no element
			// in [key, upperBound).
			return advanceTo(key) == null ? null : next();
		}

		@Override
		public Comparator<T> comparator() {
			return mComparator;
		}

		/**
		 * Returns, and keeps in pending, the first element not below key, reusing a pending
		 * element that already qualifies. It returns null with pending cleared once the stream or
		 * the bound runs out. With elements 3, 5, 8 and upperBound 8, advanceTo(4) yields 5, while
		 * advanceTo(6) reads 8, breaks and yields null.
		 */
		private T advanceTo(final T key) {
			// A key at or beyond the exclusive upper bound can match nothing, so the stream is not
			// read.
			if (upperBound != null && getComparator().compare(key, upperBound) >= 0) {
				return null;
			}

			if (pending != null && getComparator().compare(pending, key) >= 0) {
				return pending;
			}

			while (decompressed.hasNext()) {
				pending = decompressed.next();
				if (upperBound != null && getComparator().compare(pending, upperBound) >= 0) break;
				if (getComparator().compare(key, pending) <= 0) {
					return pending;
				}
			}

			pending = null;

			return null;
		}

		private T takePending() {
			final T t = pending;
			pending = null;
			return t;
		}
	}
}
