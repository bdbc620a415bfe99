package com.clarkparsia.common.util.concurrent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks in parallel on a pool with one thread per available processor, and waits for all of them.
 * The executor must be {@link #shutdown() shut down} when it is no longer used.
 */
public final class ParallelTaskExecutor {

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	private final List<Future<?>> mFutures = new CopyOnWriteArrayList<Future<?>>();

	/**
	 * Submits a task, which starts as soon as a thread of the pool is free.
	 *
	 * @param theTask the task
	 * @return the future result of the task
	 */
	public <T> Future<T> submit(final Callable<T> theTask) {
		final Future<T> aFuture = mExecutor.submit(theTask);

		mFutures.add(aFuture);

		return aFuture;
	}

	/**
	 * Waits until every task submitted so far has finished.
	 *
	 * @throws InterruptedException if the waiting thread is interrupted
	 * @throws ExecutionException with the failure of the first task, in order of submission, which failed
	 */
	public void waitUntilComplete() throws InterruptedException, ExecutionException {
		for (Future<?> aFuture : mFutures) {
			aFuture.get();
		}
	}

	/**
	 * Stops the pool: tasks already submitted still run, no new task is accepted.
	 */
	public void shutdown() {
		mExecutor.shutdown();
	}
}
