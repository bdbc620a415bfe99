/*
 * Wraps an index reader and forwards every method straight to it, including close. This lets a
 * subclass change selected parts of reading, such as which index is returned for an order, while
 * inheriting the rest.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.cache.PlanCache;

import java.util.Set;

public class DelegatingIndexReader implements IndexReader {
    private final IndexReader delegate;

    public DelegatingIndexReader(final IndexReader delegate) {
        this.delegate = delegate;
    }

    @Override
    public PlanCache getPlanCache() {
        // All methods act on the wrapped reader unchanged; results are the delegate's own objects,
        // not copies made here.
        return delegate.getPlanCache();
    }

    @Override
    public void close() throws IndexException {
        // Closing this wrapper closes the wrapped reader too, so the delegate should not be used
        // after this call.
        delegate.close();
    }

    @Override
    public MappingDictionary getMappings() {
        return delegate.getMappings();
    }

    @Override
    public SelectivityStatistics getStatistics() {
        return delegate.getStatistics();
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public long size() {
        return delegate.size();
    }

    @Override
    public BinaryIndex getBinaryIndex(final IndexOrder order) {
        return delegate.getBinaryIndex(order);
    }

    @Override
    public TertiaryIndex getTertiaryIndex(final IndexOrder order) {
        return delegate.getTertiaryIndex(order);
    }

    @Override
    public UnaryIndex getUnaryIndex(final IndexOrder order) {
        return delegate.getUnaryIndex(order);
    }

    @Override
    public ContextIndex getContextIndex() {
        return delegate.getContextIndex();
    }

    @Override
    public Set<IndexOrder> getOrders() {
        return delegate.getOrders();
    }
}
