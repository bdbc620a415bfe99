/*
 * Serializes every write and close of a log writer through one reentrant lock. Subclasses supply
 * _write and _close, and these run only while that lock is held.
 */
package com.clarkparsia.stardog.logging.impl;

import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.logging.LogWriter;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractLogWriter implements LogWriter {

    /**
     * Protected so subclasses can guard their own steps with the same lock. Because it is
     * reentrant, a thread already holding it can lock it again without blocking.
     */
    protected final Lock mLock = new ReentrantLock();

    protected abstract void _write(KernelEvent event) throws IOException;

    protected abstract void _close() throws IOException;

    public final void write(KernelEvent event) throws IOException {
        mLock.lock();

        try {
            _write(event);
        }
        finally {
            mLock.unlock();
        }
    }

    public final void close() throws IOException {
        mLock.lock();

        try {
            _close();
        }
        finally {
            mLock.unlock();
        }
    }

}
