/*
 * Runs submitted work on two shared, process-wide thread pools created once in the static
 * initializer: a general pool for immediate tasks and a scheduled pool for delayed ones. The
 * execute methods and get feed the general pool, schedule feeds the scheduled pool, and
 * shutdownAll stops both. Because every thread is non-daemon, these threads keep the JVM running
 * until shutdownAll is called and running tasks end.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.util.concurrent.Executors2;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>Manager for executors that process requests</p>
 *
 */
@Singleton
public final class StardogExecutor {
    private static final ExecutorService executor;
    private static final ScheduledThreadPoolExecutor scheduledExecutor;
    
    private static final int poolSize;

    static
    {
        // Five threads per available processor, for example 40 on an eight-processor machine.
        poolSize = 5 * Runtime.getRuntime().availableProcessors();

        executor = Executors2.cachedThreadPoolBuilder()
                             .maxPoolSize(1024 * 4)
                             .callerRuns()
                             .keepAlive(10, TimeUnit.SECONDS)
                             .threadFactory(new ThreadFactoryBuilder()
                                                    .setPriority(Thread.NORM_PRIORITY)
                                                    .setDaemon(false)
                                                    .setNameFormat("Stardog.Executor-%d")
                                                    .build()
                             ).build();

        scheduledExecutor = new ScheduledThreadPoolExecutor(5, new ThreadFactoryBuilder()
                                                    .setPriority(Thread.NORM_PRIORITY)
                                                    .setDaemon(false)
                                                    .setNameFormat("Stardog.ScheduledExecutor-%d")
                                                    .build());
        // The pool starts with five core threads, and its maximum is then raised to poolSize.
        scheduledExecutor.setMaximumPoolSize(poolSize);
    }

    static void shutdownAll() {
        // Standard shutdown: tasks already submitted still run, but neither pool accepts new work
        // afterwards.
        executor.shutdown();
        scheduledExecutor.shutdown();
    }
    
    public static <T> Future<T> execute(final Callable<T> theT) {
        return executor.submit(theT);
    }

    public static Future<?> execute(final Runnable theR) {
        return executor.submit(theR);
    }

    
    public static <T> ScheduledFuture<T> schedule(final Callable<T> theT, final long theDelay, final TimeUnit theUnits) {
        return scheduledExecutor.schedule(theT, theDelay, theUnits);
    }
    
    public static ScheduledFuture<?> schedule(final Runnable theT, final long theDelay, final TimeUnit theUnits) {
           return scheduledExecutor.schedule(theT, theDelay, theUnits);
       }

    
    /**
     * Exposes the general pool as a plain Executor, so tasks given to it share the same threads as
     * those passed to execute.
     */
    public static Executor get() {
        return executor;
    }

}
