/*
 * Wraps a Flushable so that run() flushes it either on the calling thread or as a task handed to
 * StardogExecutor, and create picks which from the ASYNC_FILE_FLUSH configuration flag. Both paths
 * go through doFlush, which logs an IOException at debug level instead of throwing it, so callers
 * of run never see a flush failure.
 */
package com.clarkparsia.stardog.io;

import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogExecutor;

import java.io.Flushable;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Flushes a {@link Flushable}, either synchronously or asynchronously depending on the configuration.</p>
 *
 */
public abstract class Flusher {

    private static final Logger logger = LoggerFactory.getLogger(Flusher.class);

    protected final Flushable mFlushable;

    private Flusher(final Flushable flushable) {
        mFlushable = flushable;
    }

    protected void doFlush() {
        try {
            mFlushable.flush();
        }
        catch (IOException e) {
            logger.debug("Error while flushing contents", e);
        }
    }

    public abstract void run();

    // Chooses the asynchronous or synchronous flusher based on the configuration
    public static Flusher create(final Flushable flushable) {
        // The flag is read on each create call, so a changed configuration affects only flushers
        // created afterwards; existing instances keep their mode.
        return StardogConfiguration.get().ASYNC_FILE_FLUSH
                                                           ? new AsynchronousFlusher(flushable)
                                                           : new SynchronousFlusher(flushable);
    }

    private static class AsynchronousFlusher extends Flusher {
        private AsynchronousFlusher(final Flushable flushable) {
            super(flushable);
        }

        /**
         * One task instance is reused for every run call; it holds no per-call state, so each
         * queued copy flushes the same Flushable.
         */
        protected final Callable<Void> mFlushTask = new Callable<Void>() {
            @Override
            public Void call() {
                doFlush();
                return null;
            }
        };

        @Override
        public void run() {
            try {
                StardogExecutor.execute(mFlushTask);
            }
            catch (RejectedExecutionException ree) {
                // flush task could not be queued; this flush is skipped
            }
        }
    }

    private static class SynchronousFlusher extends Flusher {
        public SynchronousFlusher(final Flushable flushable) {
            super(flushable);
        }

        @Override
        public void run() {
            doFlush();
        }
    }
}
