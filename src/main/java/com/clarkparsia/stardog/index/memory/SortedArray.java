package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.common.collect.BidirectionalIterator;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.PeekingSkippingIterator;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.clarkparsia.stardog.util.BinaryFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>An array of objects which maintains the objects in sorted order according to a {@link java.util.Comparator}.</p>
 */
public final class SortedArray<T> implements IndexedCollection<T> {
	/**
	 * The array is adopted as given, not copied or sorted, so the caller must pass it already in
	 * comparator order.
	 */
	public static <T> SortedArray<T> build(final T[] theElements, final Comparator<T> theComp) {
		return new SortedArray<T>(theElements, theComp);
	}

	public static <T> SortedArray<T> build(final T[] theElements, final int theNumElements, final Comparator<T> theComp) {
		return new SortedArray<T>(theElements, theNumElements, theComp);
	}

	/**
	 * Create and return a sorted array from the supplied file using the supplied decompressor for the elements in the file
	 * @param theFile the file to read the elements from
	 * @param theDecomp the decompressor for the elements in the file
	 * @param theComp the comparator ordering the elements
	 * @param <T> the element type
	 * @return the array, persistable to the supplied file
	 */
	public static <T> SortedArray<T> build(final IOFile theFile, final SortedDataCompressor<T> theDecomp, final Comparator<T> theComp) throws IOException {
		// The size is read first because persist writes it first, as a VLong ahead of the
		// compressed stream. Keep the two orders matched.
		final int aSize = (int) theFile.readVLong();

		final Iterator<T> aIter = theDecomp.decompressLazy(theFile);

		final T[] anElements = ArrayUtil.newArray(aSize);

		for (int i = 0; i < aSize; i++) {
			anElements[i] = aIter.next();
		}

		final SortedArray<T> aResult = new SortedArray<T>(anElements, theComp);

		// The result is bound to the file it came from, so a later persist overwrites that same
		// file.
		aResult.makePersistable(theFile, theDecomp);

		return aResult;
	}

	public static <T> SortedArray<T> build(final Set<T> theElements, final Comparator<T> theComp) {
		final T[] aElements = ArrayUtil.newArray(theElements.size());

		theElements.toArray(aElements);

		// Set iteration order is not comparator order, so the copy is sorted before it is adopted.
		ArrayUtil.sort(aElements, theComp);

		return build(aElements, theComp);
	}

	private T[] elements;
    private int count;

	private final Comparator<T> elementComparator;

	// for persisting the data
	private IOFile file;

	private SortedDataCompressor<T> compressor;

	private SortedArray(final T[] theElements, final Comparator<T> theComparator) {
		this(theElements, theElements.length, theComparator);
	}

    private SortedArray(final T[] theElements, final int theCount, final Comparator<T> theComparator) {
		assert theElements != null;

        elements = theElements;
        count = theCount;
        elementComparator = theComparator;
	}

	@Override
	public Comparator<T> comparator() {
		return elementComparator;
	}

	@Override
	public boolean insert(final T theElement) {
		final int aIdx = ArrayUtil.search(elements, theElement, 0, count, elementComparator);
		if (aIdx >= 0) {
			return false;
		}
		else {
			// A negative search result means a miss. It is turned into the index where the element
			// belongs, so the order holds.
			insertAt(ArrayUtil.normalizeAfter(aIdx), theElement);
			return true;
		}

	}


	public void insertAt(final int theIdx, final T theElement) {
		// The helper may hand back a larger array when capacity runs out, so the field is
		// reassigned.
		elements = ArrayUtil.insert(elements, count, theIdx, theElement);
		count++;
	}

	public T[] toArray() {
        final T[] aResult = ArrayUtil.newArray(count);

		System.arraycopy(elements, 0, aResult, 0, count);

		return aResult;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] arrayOf(final IndexedCollection<T> theColl) {
		if (theColl instanceof SortedArray) {
			return ((SortedArray<T>) theColl).elements;
		}
		else {
			// A foreign collection is copied in its own iteration order. Merging assumes that
			// order matches this comparator.
			final T[] anArray = ArrayUtil.newArray((int) theColl.size());

            int x = 0;

			for (final T aValue : theColl) {
				anArray[x++] = aValue;
			}

			return anArray;
		}
	}


	/**
	 * Takes the other collection's array when this one is empty. For a SortedArray that is its own
	 * backing array, so both then share storage.
	 */
	protected boolean insert(final IndexedCollection<T> theValues) {
		if (theValues.size() > 0) {
			final T[] anInsertValues = arrayOf(theValues);

			final int aNumInserts = (int) theValues.size();

			if (count == 0) {
				count = aNumInserts;
				elements = anInsertValues;
			}
			else {

				final T[] aMerged = ArrayUtil.newArray(count + aNumInserts);

				count = ArrayUtil.merge(elements, count, anInsertValues, aNumInserts, aMerged, elementComparator);

				elements = aMerged;
			}
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean applyChanges(final IndexedCollection<T> theInserts, final IndexedCollection<T> theDeletes) {
		// Uses a non-short-circuit | so the inserts run even when the removal changed something.
		// Deletes go first, so a value in both sets ends up present.
		return remove(theDeletes) | insert(theInserts);
	}

	protected boolean remove(final IndexedCollection<T> theValues) {
		if (theValues.size() == 0 || count == 0) { // see if there is even any work to do
			return false;
		}

		final List<Integer> anIndices = Lists.newArrayList();

		// The copy loop below needs these indices ascending and distinct. That holds only if
		// theValues iterates in this comparator's order without repeats.
		for (final T aValue : theValues) {
			final int anIdx = ArrayUtil.search(elements, aValue, 0, count,elementComparator);

			if (anIdx >= 0) {
				anIndices.add(anIdx);
			}
		}

		if (anIndices.isEmpty()) { // if there were no actual values to remove, exit out
			return false;
		}

		// For example, with count 5 and hits at 1 and 3, the buffer holds 3. It gets [0], then
		// [2], and the tail copy adds [4].
		final T[] aBuffer = ArrayUtil.newArray(count - anIndices.size());

		int aBufferNextWrite = 0;
		int aCurNext = 0;

		for (final int anIdxToDelete : anIndices) {
			if (anIdxToDelete > aCurNext) {
				// copy from last delete to (anIdxToDelete - 1) into the buffer
				System.arraycopy(elements, aCurNext, aBuffer, aBufferNextWrite, (anIdxToDelete - aCurNext));
				aBufferNextWrite += (anIdxToDelete - aCurNext);
				// set next copy start point
				aCurNext = (anIdxToDelete + 1);
			}
			else {
				// Here the hit sits right at the copy start, for example index 2 just after index
				// 1, so it is stepped over with nothing copied.
				aCurNext++;
				// don't need to do anything if the next copy start point is the current delete index,
				// we just skip over it.
			}
		}

		// now copy the rest of the array into the remaining space, if any
		if (aCurNext < count) {
			System.arraycopy(elements, aCurNext, aBuffer, aBufferNextWrite, (count - aCurNext));
		}

		this.elements = aBuffer;
		this.count = aBuffer.length;

		return true;
	}

	@Override
	public void clear() {
		// Nulls the live slots so their references are released. The capacity is kept.
		Arrays.fill(elements, 0, count, null);
		count = 0;
	}

	@Override
	public boolean delete(final T theElement) {
		final int anIdx = ArrayUtil.search(elements, theElement, 0, count, elementComparator);
		if (anIdx < 0) {
			return false;
		}
		else {
			deleteAt(anIdx);
			return true;
		}
	}

	public void deleteAt(final int theIdx) {
		// Passes the old count to the helper, then decrements.
		ArrayUtil.delete(elements, count--, theIdx);
	}

	@Override
	public boolean contains(final T theElement) {
		return ArrayUtil.search(elements, theElement, 0, count, elementComparator) >= 0;
	}

	public T first() {
		return count == 0 ? null : elements[0];
	}

	public T last() {
		return count == 0 ? null : elements[count - 1];
	}

	@Override
	public T get(final T theT) {
		final int anIdx = ArrayUtil.search(elements, theT, 0, count, elementComparator);

		if (anIdx >= 0) {
			return elements[anIdx];
		}
		else {
			return null;
		}
	}

	public boolean update(final T theT) {
		final int anIdx = ArrayUtil.search(elements, theT, 0, count, elementComparator);

		if (anIdx >= 0) {
			// This stores the given instance in place without reordering, so it must compare equal
			// to the one it replaces.
			elements[anIdx] = theT;
			return true;
		}
		else {
			return false;
		}
	}


	public T getAt(final int theIdx) {
		return elements[theIdx];
	}

	public void setAt(final int theIdx, T theElement) {
		// No order check is done, so the caller must keep the sort order intact.
		elements[theIdx] = theElement;
	}

	@Override
	public boolean apply(final T theValue, final BinaryFunction<T,T,T> theFunc) {
		final boolean aResult;

		final int anIdx = ArrayUtil.search(elements, theValue, 0, count, elementComparator);

		if (anIdx >= 0) {
			final T aNewValue = theFunc.apply(elements[anIdx], theValue);

			if (aNewValue != null) {
				// Identity comparison: if the function returns the same instance, no change is
				// reported.
				aResult = elements[anIdx] != aNewValue;

				elements[anIdx] = aNewValue;
			}
			else {
				// A null result from the function means the entry is removed.
				deleteAt(anIdx);
				aResult = true;
			}
		}
		else {
			// On a miss the value goes in as is and the function is not called.
			insertAt(ArrayUtil.normalizeAfter(anIdx), theValue);
			aResult = true;
		}

		return aResult;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean apply(final IndexedCollection<T> theElements, final BinaryFunction<T,T,T> theFunc) {
		boolean aChanged = false;

		// This method is an inline merge. If equal
		// elements are discovered, the function will be applied and the result
		// of that will be merged in (assuming non-null).  If there's just insertions,
		// no replacements of existing values will happen

		final T[] anElements = arrayOf(theElements);

		final int aNumElements = (int) theElements.size();

		int a = 0;
		int b = 0;
		int x = 0;

		// Sized for the case where nothing matches. Matches and null results leave count below the
		// capacity.
		final T[] aResult = ArrayUtil.newArray(count + aNumElements);

		while (a < count && b < aNumElements) {
			T aValue;

			final int c = elementComparator.compare(elements[a], anElements[b]);

			if (c < 0) {
				aValue = elements[a++];
			}
			else if (c == 0) {
				// For equal elements the function's result replaces both. A null result is dropped
				// by the check below, and it counts as a change.
				aValue = theFunc.apply(elements[a++], anElements[b++]);

				aChanged |= aValue != elements[a-1];
			}
			else {
				aValue = anElements[b++];

				aChanged = true; // by definition, insertion requires a change
			}

			if (aValue != null) {
				aResult[x++] = aValue;
			}
		}

		if (a < count) {
			System.arraycopy(elements, a, aResult, x, count - a);
			x += count-a;
		}
		else if (b < aNumElements) {
			aChanged = true; // anything left is an insertion
			
			System.arraycopy(anElements, b, aResult, x, aNumElements - b);
			x += aNumElements - b;
		}

		count = x;
		elements = aResult;

		return aChanged;
	}

    @Override
	public ArraySkippingIterator iterator() {
		return new ArraySkippingIterator(0);
	}

    @Override
	public ArraySkippingIterator iterator(final T theStart) {
		return new ArraySkippingIterator(theStart);
	}

    @Override
	public ArraySkippingIterator iterator(final T theStart, final T theEnd) {
		return new ArraySkippingIterator(theStart, theEnd);
	}

	public ArraySkippingIterator iterator(int theOffset) {
		return new ArraySkippingIterator(theOffset);
	}

	public ArraySkippingIterator iterator(int theOffset, int theEnd) {
		return new ArraySkippingIterator(theOffset, theEnd);
	}

    @Override
    public List<SkippingIterator<T>> partitionedIterators(final int theSplitCount) {
        // Rounds down and the last split takes the remainder. For example, 10 elements in 3 splits
        // gives [0,3), [3,6) and [6,10). A split count of zero throws ArithmeticException.
        final int aSplitSize = count / theSplitCount;

        final List<SkippingIterator<T>> aSplits = Lists.newArrayList();

        for(int i = 0; i < theSplitCount; i++) {
            final int aSplitStart = i * aSplitSize;

            aSplits.add(iterator(aSplitStart, (i == theSplitCount - 1) ? count : aSplitStart + aSplitSize));
        }

        return aSplits;
    }



	public class ArraySkippingIterator extends UnmodifiableIterator<T> implements BidirectionalIterator<T>, PeekingSkippingIterator<T>, SkippingIterator<T> {
		protected int mStart;
		protected int mEnd;

        protected int mPos = -1;


		private ArraySkippingIterator(T theStart, T theEnd) {
			// A negative search result for the start is clamped to 0. For the end it means the
			// range runs to count.
			this.mStart = Math.max(0, searchAfter(theStart));
            this.mPos = this.mStart;
			this.mEnd = searchAfter(theEnd);

			if (this.mEnd < 0) {
				this.mEnd = count;
			}
		}

		private ArraySkippingIterator(T theStart) {
			this.mStart = Math.max(0, searchAfter(theStart));
            this.mPos = this.mStart;
			this.mEnd = count;
		}

		private ArraySkippingIterator(int theStart, int theEnd) {
			// Offsets past count are clamped, so the range can be empty but never reads beyond the
			// live elements.
			this.mStart = Math.min(theStart, count);
            this.mPos = this.mStart;
			this.mEnd = Math.min(theEnd, count);
		}

		private ArraySkippingIterator(int theStart) {
			this(theStart, count);
		}

		@Override
		public Comparator<T> comparator() {
			return SortedArray.this.comparator();
		}

		@Override
		public boolean hasNext() {
			return mPos < mEnd;
		}

		@Override
		public T next() {
			// There is no bounds check, so callers must test hasNext first. The same goes for peek
			// and previous.
			return elements[mPos++];
		}

        public T beforeNext() {
            // Uses 0 rather than mStart as the bound, so it can return an element before this
            // iterator's range.
            return mPos > 0 ? elements[mPos - 1] : null;
        }

		@Override
		public T skipTo(T theValue) {
			if (hasNext()) {
				// The search covers only [mPos, mEnd). The element found is consumed and returned,
				// and null means the range is exhausted.
				mPos = ArrayUtil.searchAfter(elements, theValue, mPos, mEnd, elementComparator);

				return hasNext() ? next() : null;
			}
			else {
				return null;
			}
		}

        @Override
        public boolean hasPrevious() {
            return mPos > mStart;
        }

        @Override
        public T previous() {
            return elements[--mPos];
        }

        @Override
        public T peek() {
            return elements[mPos];
        }
    }

	@Override
	public SortedArray<T> copy() {
		// Only the live elements are copied. A persistable copy writes to the same file as this
		// array.
		final SortedArray<T> aCopy = new SortedArray<T>(ArrayUtil.copyOf(elements, count), elementComparator);

		// if this array is persistable, treat the copy the same way
		if (isPersistable()) {
			aCopy.makePersistable(file,compressor);
		}

		return aCopy;
	}

	public SortedArray<T> sort(final Comparator<T> theComparator) {
		final T[] anElements = ArrayUtil.copyOf(elements, count);

		ArrayUtil.sort(anElements, 0, count, theComparator);

		return new SortedArray<T>(anElements, count, theComparator);

	}

    @Override
	public long size() {
		return count;
	}

	public int sizeAsInt() {
		return count;
	}

    public int getCapacity() {
        return elements.length;
    }

	/**
	 * Split this array <code>theSplits</code> ways.  The elements that don't remain in this array are returned as copied
	 * sub arrays; the first chunk stays in this array.
	 * @param theSplits The number of parts to split it into.
	 * @return Arrays of elements that are now free floating. Note that the returned list has at most <code>theSplits-1</code> entries.
	 */
	public List<T[]> split(final int theSplits) {
        if (theSplits < 1 || theSplits > this.count) {
            throw new IllegalArgumentException("Invalid split count: " + theSplits);
        }

		final List<T[]> aChunks = Lists.newArrayListWithExpectedSize(theSplits - 1);

		// determine how many elements are actually in each chunk
		final int aChunkSize = (int) Math.ceil((double) count / (double) theSplits);

		int nextChunkStartIndex = aChunkSize;
		int nextChunkEndIndex = nextChunkStartIndex + aChunkSize;

		// split the elements that will be removed from this set from the elements
		// that will remain in this set.  the first chunk is the one that will remain.
		while (nextChunkEndIndex < count) {
			aChunks.add(Arrays.copyOfRange(elements, nextChunkStartIndex, nextChunkEndIndex));

			nextChunkStartIndex = nextChunkEndIndex;
			nextChunkEndIndex += aChunkSize;
		}

        // last chunk to capture the rest
        aChunks.add(Arrays.copyOfRange(elements, nextChunkStartIndex, count));

		// now fix our array
        this.count = aChunkSize;

		return aChunks;
	}

	public int search(T theElement) {
		return ArrayUtil.search(elements, theElement, 0, count, elementComparator);
	}

	public int searchAfter(T theValue) {
		return ArrayUtil.searchAfter(elements, theValue, 0, count, elementComparator);
	}

    public int searchBefore(T theValue) {
        return ArrayUtil.searchBefore(elements, theValue, 0, count, elementComparator);
    }

    public int searchBefore(T theValue, final int theFrom, final int theTo) {
        return ArrayUtil.searchBefore(elements, theValue, theFrom, theTo, elementComparator);
    }

	/**
	 * Make this array persistable to the supplied file, using the supplied compressor to persist the values
	 * @param theFile the file to store the elements in for this array
	 * @param theCompressor the compressor to use for the values in the file
	 */
	public void makePersistable(final IOFile theFile, final SortedDataCompressor<T> theCompressor) {
		assert theFile != null && theCompressor != null;

		file = theFile;
		compressor = theCompressor;
	}

	/**
	 * Return true if this array knows the information to be able to persist itself to disk or false otherwise
	 * @return true if this can persist its data, false otherwise
	 */
	public boolean isPersistable() {
		return file != null;
	}

	/**
	 * Persist this data to disk.  This will overwrite any existing data in the file.
	 * @throws IndexException if there was a problem persisting the data
	 */
	@Override
	public void persist() throws IndexException {
		if (file != null) {
			IOFile aTmp = null;
			try {
				final Directory aDir = file.getDirectory();

				// write out the data to a dot file (hidden)
				final String aTmpName = "." + file.getName();

				// Writing to a hidden temporary file and then moving it over the real one means
				// the existing file is replaced only after a full write.
				aTmp = aDir.getFile(aTmpName, IOFile.Mode.READ_WRITE);

				// write out the size
				aTmp.writeVLong(count);

				compressor.compress(iterator(), aTmp);

				// put the data we wrote to the new file in place
				aDir.moveFile(aTmpName, file.getName());
			}
			catch (IOException e) {
				throw new IndexException(e);
			}
			finally {
				// Runs on failure too, so the temporary handle is always released.
				Closeables.closeQuietly(aTmp);
			}
		}
	}

	@Override
	public String toString() {
		return "SortedArray(" + System.identityHashCode(this) + ")";
	}
}
