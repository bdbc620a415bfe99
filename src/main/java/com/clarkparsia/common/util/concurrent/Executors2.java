package com.clarkparsia.common.util.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * {@link ThreadPoolExecutor} factories with configurable thread factories and rejected execution policies.
 */
public final class Executors2 {

	/**
	 * Creates a new {@link CachedThreadPoolBuilder}.
	 *
	 * @return a new builder
	 */
	public static CachedThreadPoolBuilder cachedThreadPoolBuilder() {
		return new CachedThreadPoolBuilder();
	}

	/**
	 * Creates a new {@link ThreadPoolExecutor} using the given max pool size and thread factory.
	 *
	 * @param maxSize the max pool size allowed
	 * @param theFactory the thread factory to use
	 * @return a new cached thread pool
	 */
	public static ThreadPoolExecutor newCachedThreadPool(int maxSize, ThreadFactory theFactory) {
		// With no core threads and a handoff queue, a task is refused once maxSize threads are
		// busy. CallerRunsPolicy then runs it on the submitting thread, which slows submitters
		// instead of throwing. Idle threads die after 60 seconds.
		return new ThreadPoolExecutor(0, maxSize, 60L, TimeUnit.SECONDS,
				// TODO: is the handoff queue the best choice here?
				new SynchronousQueue<Runnable>(),
				theFactory,
				new ThreadPoolExecutor.CallerRunsPolicy()
		);
	}

	/**
	 * Creates a new {@link ThreadPoolExecutor} using the given max pool size and thread factory.
	 *
	 * @param maxSize the max pool size allowed
	 * @param maxQueue The size of a bounded work queue
	 * @param theFactory the thread factory to use
	 * @return a new cached thread pool with a bounded pool size
	 */
	public static ThreadPoolExecutor newBoundedCachedThreadPool(int maxSize, int maxQueue, ThreadFactory theFactory) {
		// With no core threads, ThreadPoolExecutor queues a task before adding a thread, so
		// threads beyond the first start only when the queue is full. maxQueue 10 gives room for
		// 11 waiting tasks. The +1 keeps maxQueue 0 legal, because ArrayBlockingQueue rejects
		// capacity 0. Integer.MAX_VALUE overflows to a negative capacity and throws. A full queue
		// with maxSize busy threads makes the default AbortPolicy throw
		// RejectedExecutionException.
		return new ThreadPoolExecutor(0, maxSize, 60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(maxQueue+1),
				theFactory);
	}

	/**
	 * Throwing here also stops instances from being made by reflection.
	 */
	private Executors2() {
		throw new AssertionError();
	}

	/**
	 * A builder for constructing {@link ThreadPoolExecutor}s.
	 */
	public static final class CachedThreadPoolBuilder {
		// defaults to equivalent of Executors.newCachedThreadPool()
		private int corePoolSize = 0;
		private int maxPoolSize = Integer.MAX_VALUE;
		private ThreadFactory threadFactory = Executors.defaultThreadFactory();
		private long keepAliveTime = 60L;
		private TimeUnit keepAliveUnit = TimeUnit.SECONDS;
		/**
		 * AbortPolicy throws RejectedExecutionException for tasks the pool cannot take.
		 */
		private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.AbortPolicy();

		/**
		 * Package-private; callers obtain a builder through cachedThreadPoolBuilder().
		 */
		CachedThreadPoolBuilder() {}

		/**
		 * Sets the {@link ThreadPoolExecutor#corePoolSize corePoolSize}, which must be in the interval {@code [0,
		 * maxPoolSize]}. This builder defaults to {@code 0}.
		 *
		 * @param pSize the desired core pool size. Must be in the interval {@code [0, maxPoolSize]}
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder corePoolSize(int pSize) {
			corePoolSize = pSize;
			return this;
		}

		/**
		 * Sets the {@link ThreadPoolExecutor#maximumPoolSize maximumPoolSize}, which must be >= {@code corePoolSize}.
		 * This builder defaults to {@code Integer.MAX_VALUE}.
		 *
		 * @param pSize the desired maximum pool size. Must be >= {@code corePoolSize}
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder maxPoolSize(int pSize) {
			maxPoolSize = pSize;
			return this;
		}

		/**
		 * Sets the keep-alive time of the thread pool.
		 *
		 * @param keepAliveTime when the number of threads is greater than the core, this is the maximum time that
		 * excess idle threads will wait for new tasks before terminating.
		 * @param unit the time unit for the {@code keepAliveTime} argument
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder keepAlive(long keepAliveTime, TimeUnit unit) {
			// A null unit only fails at build(), when ThreadPoolExecutor converts the keep-alive
			// time.
			this.keepAliveTime = keepAliveTime;
			keepAliveUnit = unit;
			return this;
		}

		/**
		 * Sets the handler for tasks that cannot be executed. This builder defaults to
		 * {@link ThreadPoolExecutor.AbortPolicy}.
		 *
		 * @param handler the handler to use for rejected tasks
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder rejectedExecutionHandler(RejectedExecutionHandler handler) {
			rejectedHandler = handler;
			return this;
		}

		/**
		 * Sets the thread factory used to create tasks. This builder defaults to {@link
		 * Executors#defaultThreadFactory()}.
		 *
		 * @param factory the thread factory to use when creating new threads
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder threadFactory(ThreadFactory factory) {
			threadFactory = factory;
			return this;
		}

		/**
		 * Sets a {@link ThreadPoolExecutor.CallerRunsPolicy} for rejected task policy.
		 *
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder callerRuns() {
			return rejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		}

		/**
		 * Sets a {@link ThreadPoolExecutor.AbortPolicy} for rejected task policy.
		 *
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder abort() {
			return rejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
		}

		/**
		 * Sets a {@link ThreadPoolExecutor.DiscardPolicy} for rejected task policy.
		 *
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder discard() {
			return rejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
		}

		/**
		 * Sets a {@link ThreadPoolExecutor.DiscardOldestPolicy} for rejected task policy.
		 *
		 * @return this, for chaining
		 */
		public CachedThreadPoolBuilder discardOldest() {
			return rejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
		}

		public ThreadPoolExecutor build() {
			// With the handoff queue and the default AbortPolicy, a task is rejected once
			// maxPoolSize threads are busy. At the default Integer.MAX_VALUE the thread count is
			// effectively unbounded.
			return build(new SynchronousQueue<Runnable>());
		}

		/**
		 * No checks are made while setting; the ThreadPoolExecutor constructor throws
		 * IllegalArgumentException here if the core size is negative, the maximum is not positive
		 * or is below the core, or the keep-alive time is negative. With an unbounded queue, no
		 * thread beyond the core size is ever started, so core 0 runs tasks one at a time.
		 */
		public ThreadPoolExecutor build(BlockingQueue<Runnable> theQueue) {
			return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, keepAliveUnit, theQueue, threadFactory, rejectedHandler);
		}
	}
}
