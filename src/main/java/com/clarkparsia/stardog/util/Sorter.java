package com.clarkparsia.stardog.util;

import java.util.Comparator;

/**
 * <p>A stable merge sort which reuses one work array between sorts, so that sorting buffer after buffer of the same
 * size allocates nothing.  Not safe for concurrent use.</p>
 */
public final class Sorter<T> {

	/**
	 * Ranges up to this length are sorted by insertion
	 */
	private static final int INSERTION_SORT_LENGTH = 16;

	private T[] mWork;

	/**
	 * @param theCapacity the largest number of elements expected in a sort; larger ranges make the work array grow
	 */
	public Sorter(final int theCapacity) {
		mWork = ArrayUtil.newArray(theCapacity);
	}

	/**
	 * Sorts the elements from theFrom up to, not including, theTo.
	 */
	public void sort(final T[] theArray, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		if (mWork.length < theTo - theFrom) {
			mWork = ArrayUtil.newArray(theTo - theFrom);
		}

		mergeSort(theArray, theFrom, theTo, theComparator);
	}

	private void mergeSort(final T[] theArray, final int theFrom, final int theTo, final Comparator<? super T> theComparator) {
		if (theTo - theFrom <= INSERTION_SORT_LENGTH) {
			for (int i = theFrom + 1; i < theTo; i++) {
				final T aElement = theArray[i];
				int j = i - 1;

				while (j >= theFrom && theComparator.compare(theArray[j], aElement) > 0) {
					theArray[j + 1] = theArray[j];
					j--;
				}

				theArray[j + 1] = aElement;
			}

			return;
		}

		final int aMid = (theFrom + theTo) >>> 1;

		mergeSort(theArray, theFrom, aMid, theComparator);
		mergeSort(theArray, aMid, theTo, theComparator);

		// the halves are already in order
		if (theComparator.compare(theArray[aMid - 1], theArray[aMid]) <= 0) {
			return;
		}

		// merge from a copy of the first half
		final int aFirstLength = aMid - theFrom;
		System.arraycopy(theArray, theFrom, mWork, 0, aFirstLength);

		int a = 0, b = aMid, aOut = theFrom;

		while (a < aFirstLength && b < theTo) {
			theArray[aOut++] = theComparator.compare(theArray[b], mWork[a]) < 0 ? theArray[b++] : mWork[a++];
		}

		System.arraycopy(mWork, a, theArray, aOut, aFirstLength - a);
	}
}
