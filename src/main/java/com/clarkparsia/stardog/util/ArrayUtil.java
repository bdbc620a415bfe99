package com.clarkparsia.stardog.util;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Arrays;
import java.util.Comparator;

/**
 * <p>Utility methods for arrays which are kept sorted and only partly filled.</p>
 *
 * <p>The searches return, like {@link Arrays#binarySearch}, the index of a match, or {@code -(insertionPoint + 1)}
 * when there is none; {@link #normalizeAfter(int)} and {@link #normalizeBefore(int)} turn such a miss into the index
 * after, or before, the place of the missing element.  A {@code null} comparator means the natural order of
 * {@link Comparable} elements.</p>
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * Creates an array of the given size whose run-time type is {@code Object[]}.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] newArray(final int theSize) {
		return (T[]) new Object[theSize];
	}

	public static <T> T[] copyOf(final T[] theArray, final int theLength) {
		return Arrays.copyOf(theArray, theLength);
	}

	public static long[] copyOf(final long[] theArray, final int theLength) {
		return Arrays.copyOf(theArray, theLength);
	}

	public static <T> void sort(final T[] theArray, final Comparator<? super T> theComparator) {
		Arrays.sort(theArray, theComparator);
	}

	public static <T> void sort(final T[] theArray, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		Arrays.sort(theArray, theFrom, theTo, theComparator);
	}

	/**
	 * An iterator over the elements from theStart up to, not including, theEnd.
	 */
	public static <T> PeekingIterator<T> iterator(final T[] theArray, final int theStart, final int theEnd) {
		return Iterators.peekingIterator(Arrays.asList(theArray).subList(theStart, theEnd).iterator());
	}

	/**
	 * The index after a missed search, where the missing element would be inserted.
	 */
	public static int normalizeAfter(final int theIndex) {
		return -theIndex - 1;
	}

	/**
	 * The index before a missed search, that of the last element smaller than the missing one.
	 */
	public static int normalizeBefore(final int theIndex) {
		return -theIndex - 2;
	}

	@SuppressWarnings("unchecked")
	private static <T> int compare(final T theFirst, final T theSecond, final Comparator<? super T> theComparator) {
		return theComparator == null ? ((Comparable<? super T>) theFirst).compareTo(theSecond) : theComparator.compare(theFirst, theSecond);
	}

	/**
	 * Binary search of the range from theFrom up to, not including, theTo.
	 */
	public static <T> int search(final T[] theArray, final T theKey, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		int aLow = theFrom;
		int aHigh = theTo - 1;

		while (aLow <= aHigh) {
			final int aMid = (aLow + aHigh) >>> 1;
			final int aCmp = compare(theArray[aMid], theKey, theComparator);

			if (aCmp < 0) {
				aLow = aMid + 1;
			}
			else if (aCmp > 0) {
				aHigh = aMid - 1;
			}
			else {
				return aMid;
			}
		}

		return -(aLow + 1);
	}

	/**
	 * The index of the key, or else of the first element greater than the key (theTo if there is none).
	 */
	public static <T> int searchAfter(final T[] theArray, final T theKey, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		final int aIndex = search(theArray, theKey, theFrom, theTo, theComparator);

		return aIndex >= 0 ? aIndex : normalizeAfter(aIndex);
	}

	/**
	 * The index of the key, or else of the last element smaller than the key (theFrom - 1 if there is none).
	 */
	public static <T> int searchBefore(final T[] theArray, final T theKey, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		final int aIndex = search(theArray, theKey, theFrom, theTo, theComparator);

		return aIndex >= 0 ? aIndex : normalizeBefore(aIndex);
	}

	/**
	 * Binary search which compares for equality only once the range is narrowed down, so that among equal elements
	 * the first one is found.  Returns its index, or {@code -(insertionPoint + 1)} when the key is missing.
	 */
	public static <T> int deferredEqualityBinarySearch(final T[] theArray, final T theKey, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		final int aIndex = deferredEqualityBinarySearchAfter(theArray, theKey, theFrom, theTo, theComparator);

		if (aIndex < theTo && compare(theArray[aIndex], theKey, theComparator) == 0) {
			return aIndex;
		}

		return -(aIndex + 1);
	}

	/**
	 * The index of the first element not smaller than the key, theTo if there is none.
	 */
	public static <T> int deferredEqualityBinarySearchAfter(final T[] theArray, final T theKey, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		int aLow = theFrom;
		int aHigh = theTo;

		while (aLow < aHigh) {
			final int aMid = (aLow + aHigh) >>> 1;

			if (compare(theArray[aMid], theKey, theComparator) < 0) {
				aLow = aMid + 1;
			}
			else {
				aHigh = aMid;
			}
		}

		return aLow;
	}

	/**
	 * Inserts the element at theIndex of an array holding theCount elements, returning the array, which is a larger
	 * copy when the given one is full.
	 */
	public static <T> T[] insert(final T[] theArray, final int theCount, final int theIndex, final T theElement) {
		final T[] aResult = theCount < theArray.length ? theArray : Arrays.copyOf(theArray, theArray.length * 3 / 2 + 1);

		System.arraycopy(aResult, theIndex, aResult, theIndex + 1, theCount - theIndex);
		aResult[theIndex] = theElement;

		return aResult;
	}

	/**
	 * Inserts the value at theIndex of an array holding theCount values, returning the array, which is a larger copy
	 * when the given one is full.
	 */
	public static long[] insert(final long[] theArray, final int theCount, final int theIndex, final long theValue) {
		final long[] aResult = theCount < theArray.length ? theArray : Arrays.copyOf(theArray, theArray.length * 3 / 2 + 1);

		System.arraycopy(aResult, theIndex, aResult, theIndex + 1, theCount - theIndex);
		aResult[theIndex] = theValue;

		return aResult;
	}

	/**
	 * Removes the element at theIndex of an array holding theCount elements, in place.
	 */
	public static <T> void delete(final T[] theArray, final int theCount, final int theIndex) {
		System.arraycopy(theArray, theIndex + 1, theArray, theIndex, theCount - theIndex - 1);
		theArray[theCount - 1] = null;
	}

	/**
	 * Removes the value at theIndex of an array holding theCount values, in place.
	 */
	public static void delete(final long[] theArray, final int theCount, final int theIndex) {
		System.arraycopy(theArray, theIndex + 1, theArray, theIndex, theCount - theIndex - 1);
	}

	/**
	 * Merges two sorted arrays into theResult, keeping a single copy (the first array's) of elements found in both.
	 *
	 * @return the number of elements written to theResult
	 */
	public static <T> int merge(final T[] theFirst, final int theFirstCount, final T[] theSecond, final int theSecondCount,
	                            final T[] theResult, final Comparator<? super T> theComparator) {
		int a = 0, b = 0, aCount = 0;

		while (a < theFirstCount && b < theSecondCount) {
			final int aCmp = compare(theFirst[a], theSecond[b], theComparator);

			if (aCmp < 0) {
				theResult[aCount++] = theFirst[a++];
			}
			else if (aCmp > 0) {
				theResult[aCount++] = theSecond[b++];
			}
			else {
				theResult[aCount++] = theFirst[a++];
				b++;
			}
		}

		while (a < theFirstCount) {
			theResult[aCount++] = theFirst[a++];
		}

		while (b < theSecondCount) {
			theResult[aCount++] = theSecond[b++];
		}

		return aCount;
	}
}
