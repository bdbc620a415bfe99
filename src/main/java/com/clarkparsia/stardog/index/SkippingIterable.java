/*
 * An Iterable whose iterators can skip ahead and which exposes the comparator for its order.
 */
package com.clarkparsia.stardog.index;

import java.util.Comparator;

public interface SkippingIterable<T> extends Iterable<T> {
    Comparator<T> comparator();

    @Override
    SkippingIterator<T> iterator();
}
