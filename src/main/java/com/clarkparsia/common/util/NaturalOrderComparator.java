package com.clarkparsia.common.util;

import java.util.Comparator;

/**
 * Compares {@link Comparable} objects by their natural order, i.e. with {@link Comparable#compareTo(Object)}.
 *
 * @param <T> the type of the compared objects
 */
public class NaturalOrderComparator<T extends Comparable<? super T>> implements Comparator<T> {

	@Override
	public int compare(final T theFirst, final T theSecond) {
		return theFirst.compareTo(theSecond);
	}
}
