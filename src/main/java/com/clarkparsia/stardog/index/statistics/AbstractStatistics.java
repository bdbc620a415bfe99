/*
 * Base for selectivity statistics bound to one index. It counts references and closes itself when
 * the last one is released, unless the index still returns this object as its statistics. It
 * answers order-level cardinality by opening a short-lived index connection. Once closed,
 * cardinality queries throw IndexException.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;

import java.io.IOException;

public abstract class AbstractStatistics implements SelectivityStatistics {
    private final Index index;
    private boolean closed = false;
    private int refCount = 0;

    protected AbstractStatistics(Index index) {
        this.index = index;
    }

    public Index getIndex() {
        return index;
    }

    @Override
    public synchronized void addRef() {
        this.refCount++;
    }

    @Override
    public synchronized void release() {
        this.refCount--;
        // Close only when no references remain and the index has moved on to other statistics; an
        // IOException from close is ignored.
        if (this.refCount <= 0 && index.getStatistics() != this) {
            try {
                this.close();
            } catch (IOException ignore) {}
        }
    }

    @Override
    public long getCardinality(IndexOrder order) throws IndexException {
        assertNotClosed();
        IndexConnection conn = getIndex().openConnection();
        try {
            return EstimateCardinality.getCardinality(conn.getReader(), order);
        } finally {
            conn.close();
        }
    }

    protected void assertNotClosed() throws IndexException {
        if (closed) {
            throw new IndexException("Statistics has been closed");
        }
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
    }
}
