/*
 * Takes a database offline in stages: fires the shutdown events on its valid-state machine, waits
 * for running jobs and then for open connections to drain, then invalidates any remaining
 * connections and removes its scheduled jobs. Both waits share one time budget measured from a
 * single start time, so time spent waiting on jobs reduces the wait left for connections.
 * Scheduler failures are rethrown as StardogException.
 */
package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.Database;
import com.clarkparsia.stardog.DatabaseOfflineStrategy;
import com.clarkparsia.stardog.StardogException;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.concurrent.TimeUnit;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DatabaseOfflineStrategyImpl implements DatabaseOfflineStrategy {

    private static Logger logger = LoggerFactory.getLogger(DatabaseOfflineStrategyImpl.class);
    /**
     * Total milliseconds allowed for both wait loops together; 0 means neither loop sleeps at all.
     */
    private int timeoutMillis;

    /**
     * The no-argument factory path uses a zero timeout, so offlining proceeds straight to
     * invalidation without waiting.
     */
    @AssistedInject
    DatabaseOfflineStrategyImpl() {
        this(0);
    }

    @AssistedInject
    DatabaseOfflineStrategyImpl(@Assisted int theTimeoutMillis) {
        timeoutMillis = theTimeoutMillis;
    }

    public void offline(final Database theDatabase) throws StardogException {
        // The steps below use state, job and connection accessors found only on DatabaseImpl, so
        // any other Database type is rejected with IllegalArgumentException.
        Preconditions.checkArgument(theDatabase instanceof DatabaseImpl, "Cannot apply this online strategy to the provided database, it is not a compatible type");

        DatabaseImpl db = (DatabaseImpl) theDatabase;

        db.getValidState().fireEvent(DatabaseValidEvent.SHUTDOWN);

        db.getValidState().fireEvent(DatabaseValidEvent.FINISH);

        // The two events above have already been fired when a negative timeout is rejected here.
        if (timeoutMillis < 0) {
            logger.error("Timeout must be equal or greater than 0");
            throw new StardogException("Timeout must be equal or greater than 0");
        }

        try {
            long start = System.currentTimeMillis();
            // Polls every 500 ms while jobs run and budget remains; with a 2000 ms timeout and
            // jobs lasting 1200 ms, about 3 polls pass here, leaving roughly 800 ms for the
            // connection loop.
            while (db.hasExecutingJobs() && timeoutMillis > System.currentTimeMillis() - start) {
                // Guava's uninterruptible sleep keeps waiting through thread interrupts and
                // restores the interrupt flag afterwards, so interrupts cannot cut the drain
                // short.
                Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
            }

            // TODO: this isn't really right, because the connection may not release it itself
            // TODO: we need to be able to wait for open connections to clear themselves
            while (db.hasOpenConnections() && timeoutMillis > System.currentTimeMillis() - start) {
                Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
            }

            // Runs whether the waits ended because work cleared or because the budget ran out.
            db.invalidateConnections();

            db.removeScheduledJobs();

        }
        catch (SchedulerException e) {
            logger.error("There was a problem offlining the DB", e);
            throw new StardogException(e);
        }
    }
}
