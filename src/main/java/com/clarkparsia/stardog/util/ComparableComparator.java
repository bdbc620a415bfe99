package com.clarkparsia.stardog.util;

import com.clarkparsia.common.util.NaturalOrderComparator;

/**
 * <p>A {@link java.util.Comparator} using the natural order of {@link Comparable} objects: the
 * {@link NaturalOrderComparator} under the name the statistics use.</p>
 */
public final class ComparableComparator<T extends Comparable<? super T>> extends NaturalOrderComparator<T> {
}
