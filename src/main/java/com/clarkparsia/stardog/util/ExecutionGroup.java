package com.clarkparsia.stardog.util;

import com.clarkparsia.stardog.StardogExecutor;
import com.google.common.base.Throwables;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * A an asynchronous executor for a set of [@link Callable} tasks.  Allows for adding more tasks and executing
 * all the current added tasks and waiting for them to finish.
 * </p>
 */
public abstract class ExecutionGroup {

	/**
	 * Add a task to this group.  Note, if {@link #isExecuting()} returns true, this call may have no effect as the
	 * task may not be picked up fot execution, otherwise the task still may not be picked up for execution.
	 *
	 * @param theCallable the task to add
	 * @return this group
	 */
	public ExecutionGroup add(Callable<?> theCallable) {
		performAdd(theCallable);
		return this;
	}

	/**
	 * Add a collection of tasks to this group.  Note, if {@link #isExecuting()} returns true, this call may have no effect
	 * as the task may not be picked up for execution, otherwise the task still may not be picked up for execution.
	 *
	 * @param theCallables the tasks to add
	 * @return this group
	 */
	public ExecutionGroup addAll(Iterator<Callable<?>> theCallables) {
		while (theCallables.hasNext()) {
			performAdd(theCallables.next());
		}
		
		return this;
	}

	/**
	 * Add a collection of tasks to this group.  Note, if {@link #isExecuting()} returns true, this call may have no effect
	 * as the task may not be picked up for execution, otherwise the task still may not be picked up for execution.
	 *
	 * @param theCallables the tasks to add
	 * @return this group
	 */
	public ExecutionGroup addAll(Iterable<Callable<?>> theCallables) {
		for (Callable aCallable : theCallables) {
			performAdd(aCallable);
		}
		
		return this;
	}

	/**
	 * Perform the specific operation for adding a task to a group
	 *
	 * @param theCallable the callable to add to the group
	 */
	protected abstract void performAdd(Callable<?> theCallable);

	/**
	 * Executes all tasks currently added to this group and waits for them to finish, throwing exceptions encountered. 
	 * This method should only be called <b>once</b> on a given {@link ExecutionGroup} instance
	 *
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	public abstract void executeAndWait() throws ExecutionException, InterruptedException;

	/**
	 * Returns true if the tasks in this group are currently executing
	 *
	 * @return true if the tasks in this group are executing, false otherwise
	 */
	public abstract boolean isExecuting();

	/**
	 * Creates an empty group which can run either concurrently ({@code true}) or sequentially ({@code false}).
	 * 
	 * @param theIsConcurrent whether or not the tasks should be executed concurrently
	 * @return the group to which tasks can be added
	 */
	public static ExecutionGroup create(boolean theIsConcurrent) {
		return (theIsConcurrent) ? concurrent() : sequential();
	}
	
	/**
	 * Returns an empty ExecutionGroup to which pipelined can be added. Executes groups always have concurrent tasks run
	 * concurrently, blocking until they are all done.
	 *
	 * @return an empty reusable execution group
	 */
	public static ExecutionGroup concurrent() {
		return new ExecutionGroup() {
			private final BlockingQueue<Future<?>> futures = new LinkedBlockingQueue<Future<?>>();
			private final AtomicBoolean executing = new AtomicBoolean(false);

			@Override
			public void executeAndWait() throws ExecutionException, InterruptedException {
				// The compare-and-set lets only one caller wait at a time, so a second concurrent
				// caller gets IllegalStateException instead of both draining the same queue. The
				// finally block clears the flag, so the group can be waited on again.
				if (!executing.compareAndSet(false, true)) {
					throw new IllegalStateException("Another thread already waiting for this group");
				}

				try {
					Exception aExcept = null;
					// Tasks started running when they were added; this loop only waits for them.
					// Every future is waited on even after one fails, and only the last exception
					// seen is kept.
					while (!futures.isEmpty()) {
						try {
							futures.remove().get();
						}
						catch (Exception e) {
							aExcept = e;
						}
					}

					if (aExcept != null) {
						Throwables.propagateIfInstanceOf(aExcept, ExecutionException.class);
						Throwables.propagateIfInstanceOf(aExcept, InterruptedException.class);
						// Guava's propagate rethrows a RuntimeException or Error unchanged and
						// wraps any other exception in a RuntimeException.
						throw Throwables.propagate(aExcept);
					}
				}
				finally {
					executing.set(false);
				}
			}

			@Override
			protected void performAdd(final Callable<?> theCallable) {
				// The task is submitted as soon as it is added, so it may finish before
				// executeAndWait is ever called.
				futures.add(StardogExecutor.execute(theCallable));
			}

			@Override
			public boolean isExecuting() {
				// Returns true while some added future has not yet been removed by executeAndWait,
				// whether or not its task is still running. The executing flag is not consulted.
				return !futures.isEmpty();
			}
		};
	}

	/**
	 * Returns an empty ExecutionGroup to which pipelined can be added. Executes groups always have tasks run sequentially,
	 * blocking until they are all done.
	 *
	 * @return an empty reusable execution group
	 */
	public static ExecutionGroup sequential() {
		return new ExecutionGroup() {
			protected final BlockingQueue<Callable<?>> mTasks = new LinkedBlockingQueue<Callable<?>>();

			@Override
			public void executeAndWait() throws ExecutionException, InterruptedException {
				Exception aExcept = null;
				// Tasks run one by one on the calling thread in the order they were added. A
				// failing task does not stop the rest, and only the last exception is kept.
				while (!mTasks.isEmpty()) {
					try {
						mTasks.remove().call();
					}
					catch (Exception e) {
						aExcept = e;
					}
				}

				// When no task failed, aExcept is null and these calls do nothing.
				Throwables.propagateIfInstanceOf(aExcept, ExecutionException.class);
				Throwables.propagateIfInstanceOf(aExcept, InterruptedException.class);
				if (aExcept != null) {
					throw Throwables.propagate(aExcept);
				}
			}

			@Override
			protected void performAdd(final Callable<?> theCallable) {
				mTasks.add(theCallable);
			}

			@Override
			public boolean isExecuting() {
				// Returns true while tasks are still queued, including before executeAndWait has
				// started.
				return !mTasks.isEmpty();
			}
		};
	}
}
