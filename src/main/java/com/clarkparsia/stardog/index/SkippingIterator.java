/*
 * An iterator that can jump forward with skipTo and exposes its ordering comparator.
 */
package com.clarkparsia.stardog.index;

import java.util.Comparator;
import java.util.Iterator;

public interface SkippingIterator<T> extends Iterator<T> {
    T skipTo(T t);

    Comparator<T> comparator();
}
