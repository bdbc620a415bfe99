package com.clarkparsia.stardog.index;

import java.util.Comparator;
import java.util.Iterator;

/**
 * <p>
 * Adapter implementation of {@link SkippingIterator} that delegates to an Iterator.
 * </p>
 * 
 * 
 */
public class FakeSkippingIterator<T> implements SkippingIterator<T> {

    private final Iterator<T> delegate;
    private final Comparator<T> ordering;

    /**
     * Constructs a {@link FakeSkippingIterator} that delegates to the given {@link Iterator} for iteration and uses the
     * given {@link Comparator} for ordered skip operations. The provided {@link Iterator} must be sorted in the order
     * provided by the {@link Comparator}, but no validation of this is attempted.
     * 
     * @param delegate a non-null {@link Iterator}
     * @param ordering a non-null {@link Comparator}
     */
    public FakeSkippingIterator(final Iterator<T> delegate, final Comparator<T> ordering) {

        this.delegate = delegate;
        this.ordering = ordering;
    }

    @Override
    public Comparator<T> comparator() {

        return ordering;
    }

    @Override
    public boolean hasNext() {

        return delegate.hasNext();
    }

    @Override
    public T next() {

        return delegate.next();
    }

    /**
     * Removes through the delegate, so it acts on the last element the delegate returned, whether
     * from next or from skipTo.
     */
    @Override
    public void remove() {

        delegate.remove();
    }

    /**
     * Scans forward one element at a time. It returns the first element that compares at or after
     * target, or null once the delegate runs out. Every smaller element it passes is consumed and
     * cannot be read again through next.
     */
    @Override
    public T skipTo(final T target) {

        T t = null;

        while (delegate.hasNext()) {
            if (ordering.compare((t = delegate.next()), target) >= 0) {
                return t;
            }
        }

        return null;
    }
}
