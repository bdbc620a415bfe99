package com.clarkparsia.stardog.util;

import java.util.Comparator;

/**
 * <p>A {@link Comparator} using the natural order of {@link Comparable} objects.</p>
 */
public final class ComparableComparator<T extends Comparable<? super T>> implements Comparator<T> {
	@Override
	public int compare(final T theFirst, final T theSecond) {
		return theFirst.compareTo(theSecond);
	}
}
