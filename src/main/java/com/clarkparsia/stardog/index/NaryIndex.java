/*
 * A disposable, comparator-ordered index of context-aware entries that supports membership tests,
 * counting, and iteration from a start entry or between two entries.
 */
package com.clarkparsia.stardog.index;

import java.util.Comparator;

public interface NaryIndex<T extends SupportsContext> extends Disposable, SkippingIterable<T> {
    boolean contains(T t);

    @Override
    Comparator<T> comparator();

    @Override
    SkippingIterator<T> iterator();

    SkippingIterator<T> iterator(T from);

    SkippingIterator<T> iterator(T from, T to);

    IndexOrder order();

    long size();
}
