/*
 * Builds a Lucene search index of the database's literals on a bounded thread pool. The full index
 * walks triples in OC order, groups consecutive triples that share an object id, and submits one
 * task per literal; each task builds a document from the id, value, contexts and describe
 * statements. Re-indexing takes the distinct objects of a statement source, looks up their ids and
 * contexts, and replaces or deletes each literal's document. Both index methods poll a shared
 * failure reference that afterExecute fills, rethrow the first task failure, and shut down the
 * pool before a final failure check.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.Statements;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.PeekingIterator;
import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.NumericRangeQuery;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConcurrentIndexingStrategy implements IndexingStrategy {

	/**
	 * Default handler for the executor: it discards every task failure, so failures are only seen
	 * when index installs its own handler.
	 */
	public static class SilentExceptionHandler implements ExceptionHandler {
		@Override
		public void handleException(final Throwable throwable) {
		}
	}

	/**
	 * Callback that afterExecute feeds with the failure of each task that ended abnormally.
	 */
	public static interface ExceptionHandler {

		void handleException(Throwable throwable);
	}

	/**
	 * Thread pool whose {@code execute} blocks while all permits are taken.
	 */
	public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

		/**
		 * Bounds how many tasks may be queued or running at once; execute takes a permit and
		 * afterExecute returns it.
		 */
		private final Semaphore semaphore;

		/**
		 * Both index methods assign this field directly before they submit any work.
		 */
		private ExceptionHandler exceptionHandler = new SilentExceptionHandler();

		public BlockingThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize,
				final long keepAliveTime, final TimeUnit unit,
				final BlockingQueue<Runnable> queue, final int permits) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue);
			this.semaphore = new Semaphore(permits);
		}

		public BlockingThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize,
				final long keepAliveTime, final TimeUnit unit,
				final BlockingQueue<Runnable> queue, final ThreadFactory factory,
				final int permits) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, factory);
			this.semaphore = new Semaphore(permits);
		}

		public BlockingThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize,
				final long keepAliveTime, final TimeUnit unit,
				final BlockingQueue<Runnable> queue, final RejectedExecutionHandler handler,
				final int permits) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, handler);
			this.semaphore = new Semaphore(permits);
		}

		public BlockingThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize,
				final long keepAliveTime, final TimeUnit unit,
				final BlockingQueue<Runnable> queue, final ThreadFactory factory,
				final RejectedExecutionHandler handler, final int permits) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, factory, handler);
			this.semaphore = new Semaphore(permits);
		}

		@Override
		public void execute(final Runnable runnable) {
			// An interrupt while waiting for a permit is swallowed and the wait is retried, so
			// execute only goes on once it holds a permit.
			boolean acquired = false;
			do {
				try {
					semaphore.acquire();
					acquired = true;
				} catch (final InterruptedException e) {
					// mask the exception
				}
			} while (!acquired);

			// If super.execute throws, for example after shutdown, the permit is given back here;
			// on success afterExecute releases it once the task ends.
			boolean delegated = false;
			try {
				super.execute(runnable);
				delegated = true;
			} finally {
				if (!delegated) {
					semaphore.release();
				}
			}
		}

		@Override
		protected void afterExecute(final Runnable runnable, final Throwable throwable) {
			// The permit is released first, so the failure handling below cannot keep it held.
			semaphore.release();
			super.afterExecute(runnable, throwable);
			Throwable t = throwable;
			// submit wraps each task in a FutureTask, which catches the task's exception itself,
			// so throwable is null here. The failure is read by calling get on the finished
			// future, and an ExecutionException is unwrapped to the task's own exception.
			if ((t == null) && (runnable instanceof Future<?>)) {
				try {
					final Future<?> future = (Future<?>) runnable;
					if (future.isDone()) {
						future.get();
					}
				} catch (CancellationException ce) {
					t = ce;
				} catch (ExecutionException ee) {
					t = ee.getCause();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			if (t != null) {
				exceptionHandler.handleException(t);
			}
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(ConcurrentIndexingStrategy.class);

	private final DescribeStrategy describeStrategy;

	@Inject
	public ConcurrentIndexingStrategy(final DescribeStrategy describeStrategy) {
		this.describeStrategy = describeStrategy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void index(final SearchIndexConnection connection, final IndexReader db)
			throws IndexingException {
		LOG.debug("Indexing database");
		// For example, 4 processors give max(10, 8) = 10 threads and 16 processors give 32.
		final int threads = Math.max(10, 2 * Runtime.getRuntime().availableProcessors());
		// OC order yields the triples grouped by object id, which the grouping loops below rely
		// on; the adapter lets them look at the next triple without consuming it.
		final PeekingIterator<Triple> iterator = new PeekingAdapter<>(IndexUtils.selectIterator(db,
				IndexOrder.OC, false).context(-2L).iterator());

		final ProgressMonitor monitor = ProgressMonitor.minimal("Building Search Index", System.out);

		// The queue holds 10001 tasks but only 10000 permits exist, so the queue never fills;
		// execute blocks on the semaphore instead of rejecting. The reading thread therefore stays
		// at most 10000 tasks ahead of the workers.
		final BlockingThreadPoolExecutor executor = new BlockingThreadPoolExecutor(threads, threads,
				60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10001),
				new ThreadFactoryBuilder().setPriority(Thread.MAX_PRIORITY).setNameFormat(
						"Waldo.Indexer-%d").build(), 10000);

		final AtomicReference<Throwable> failure = Atomics.newReference();
		// compareAndSet keeps only the first failure and drops later ones.
		executor.exceptionHandler = new ExceptionHandler() {
			@Override
			public void handleException(final Throwable throwable) {
				failure.compareAndSet(null, throwable);
			}
		};
		try {
			// The old index is emptied first, which is why AddLiteralTask only adds and never
			// deletes.
			connection.deleteAll();
			while (iterator.hasNext()) {
				// Checked once per object group, so a failure stops submission at the next group.
				// IndexingException and unchecked throwables are rethrown as they are, and
				// anything else is wrapped.
				if (failure.get() != null) {
					Throwables.propagateIfInstanceOf(failure.get(), IndexingException.class);
					Throwables.propagateIfPossible(failure.get());
					throw new IndexingException(failure.get());
				}

				// The list grows past 4 as needed; a new list per group means no task shares its
				// list with another.
				final LongArrayList contexts = new LongArrayList(4);
				// the iterator is positioned at possibly a "new" literal
				final Triple triple = iterator.next();

				// Objects that are not literals are skipped as a whole group by the else branch.
				final Value literal = db.getMappings().getValue(triple.getX());

				if (literal instanceof Literal) {
					contexts.add(triple.getContext());
					// consume the complete list of contexts for the current literal
					while (iterator.hasNext() && iterator.peek().getX() == triple.getX()) {
						contexts.add(iterator.next().getContext());
					}
					executor.submit(new AddLiteralTask(connection, db, triple.getX(), (Literal) literal,
							contexts, monitor));
				} else {
					// skip to the next literal "batch"
					while (iterator.hasNext() && iterator.peek().getX() == triple.getX()) {
						iterator.next();
					}
				}
			}
		} catch (IOException e) {
			throw new IndexingException(e);
		} finally {
			// This also runs when the loop throws, so tasks already queued keep running until the
			// pool ends or an hour passes before the exception leaves. The monitor is stopped last
			// either way.
			try {
				executor.shutdown();
				executor.awaitTermination(1L, TimeUnit.HOURS);
			} catch (final InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			} finally {
				monitor.stop();
			}
		}

		// Checked again after the pool has ended, because a task that failed after the loop's last
		// check is only seen here.
		if (failure.get() != null) {
			Throwables.propagateIfInstanceOf(failure.get(), IndexingException.class);
			Throwables.propagateIfPossible(failure.get());
			throw new IndexingException(failure.get());
		}
	}

	/**
	 * Adds a stored id, the tokenized value, one context field per context, and a predicate field
	 * for each describe statement. A subject field is added only when the subject is a URI.
	 * Returns null when describe fails, which both tasks treat as "skip this literal".
	 */
	private Document buildDocument(final IndexReader db, final long lid, final Literal literal,
			final LongArrayList contexts) {
		final Document doc = new Document();
		doc.add(new StoredLongField("id", lid));
		doc.add(new Field("value", literal.stringValue(), TokenizedFieldType.INSTANCE));
		for (final LongCursor ctx : contexts) {
			doc.add(new StoredLongField("context", ctx.value));
		}
		// With no describe strategy, documents hold only the id, the value and the contexts.
		if (describeStrategy != null) {
			try {
				// add predicates and subjects
				for (final Statement stmt : describeStrategy.describe(db, literal)) {
					doc.add(new Field("predicate", stmt.getPredicate().toString(),
							TokenizedFieldType.INSTANCE));
					final Resource subject = stmt.getSubject();
					if (subject instanceof URI) {
						doc.add(new Field("subject", subject.toString(),
								TokenizedFieldType.INSTANCE));
					}
				}
			} catch (IndexingException e) {
				LOG.debug("Skipping literal: " + literal + "due to exception. ", e);
				return null;
			}
		}
		return doc;
	}

	@Override
	public void index(final SearchIndexConnection searchIndex, final IndexReader index,
			final StatementSource<? extends Exception> src) throws IndexingException {
		LOG.debug("Re-indexing");

		// Declared outside the try so that the finally block can close it.
		Iteration<Value, ? extends Exception> res = null;

		// Uses a fixed 10 threads, unlike the full index, with the same permit and queue bounds.
		final BlockingThreadPoolExecutor executor = new BlockingThreadPoolExecutor(10, 10, 60,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10001),
				new ThreadFactoryBuilder().setPriority(Thread.MAX_PRIORITY).setNameFormat(
						"Waldo.Indexer-%d").build(), 10000);
		final AtomicReference<Throwable> failure = Atomics.newReference();
		executor.exceptionHandler = new ExceptionHandler() {
			@Override
			public void handleException(final Throwable throwable) {
				failure.compareAndSet(null, throwable);
			}
		};

		try {
			// Each distinct object value of the source's statements is visited once.
			res = Iterations.unique(Iterations.transform(src.statements(), Statements.object()));
			final ProgressMonitor monitor = ProgressMonitor.silent();

			while (res.hasNext()) {
				if (failure.get() != null) {
					Throwables.propagateIfInstanceOf(failure.get(), IndexingException.class);
					Throwables.propagateIfPossible(failure.get());
					throw new IndexingException(failure.get());
				}

				final Value val = res.next();
				if (val instanceof Literal) {
					final Literal lit = (Literal) val;
					// Contexts are loaded on the calling thread at submit time; the task checks
					// again itself whether the literal is still present.
					final long lid = index.getMappings().getID(lit);
					executor.submit(new UpdateLiteralTask(searchIndex, index, lid, lit,
							loadContexts(index, lid), monitor));
				}
			}
			// The wait is inside the try, so an exception from the loop skips it; the finally
			// block then only calls shutdown, which lets queued tasks keep running after the
			// method throws.
			try {
				executor.shutdown();
				executor.awaitTermination(1, TimeUnit.HOURS);
			} catch (final InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		} catch (IndexingException e) {
			throw e;
		} catch (Exception e) {
			throw new IndexingException(e);
		} finally {
			executor.shutdown();
			Iterations.closeQuietly(res);
		}
		if (failure.get() != null) {
			Throwables.propagateIfInstanceOf(failure.get(), IndexingException.class);
			Throwables.propagateIfPossible(failure.get());
			throw new IndexingException(failure.get());
		}
	}

	/**
	 * Collects the context of every triple whose object is lid, in OC order; the list is empty
	 * when there are none.
	 */
	private LongArrayList loadContexts(final IndexReader db, final long lid) throws IndexException {
		final Iterator<Triple> iter = IndexUtils.selectIterator(db, IndexOrder.OC, false).first(lid).context(
				-2L).iterator();
		final LongArrayList ctxs = new LongArrayList();
		while (iter.hasNext()) {
			ctxs.add(iter.next().getContext());
		}
		return ctxs;
	}

	/**
	 * Adapts a plain iterator to PeekingIterator; AbstractIterator supplies peek by buffering one
	 * element from computeNext.
	 */
	private class PeekingAdapter<T> extends AbstractIterator<T> implements PeekingIterator<T> {

		private final Iterator<T> delegate;

		private PeekingAdapter(final Iterator<T> delegate) {
			this.delegate = delegate;
		}

		@Override
		protected T computeNext() {
			return delegate.hasNext() ? delegate.next() : this.<T> endOfData();
		}
	}

	private final class UpdateLiteralTask implements Callable<Void> {

		private final SearchIndexConnection searchIndex;

		private final IndexReader index;

		private final long lid;

		private final Literal lit;

		private final LongArrayList ctxs;

		private final ProgressMonitor monitor;

		private UpdateLiteralTask(final SearchIndexConnection searchIndex,
				final IndexReader index, final long lid, final Literal lit,
				final LongArrayList ctxs, final ProgressMonitor monitor) {
			this.searchIndex = searchIndex;
			this.index = index;
			this.lid = lid;
			this.ctxs = ctxs;
			this.monitor = monitor;
			this.lit = lit;
		}

		@Override
		public Void call() throws Exception {
			// An exact-match range [lid, lid] on the id field, which selects the literal's current
			// document.
			final NumericRangeQuery<Long> idQuery = NumericRangeQuery.newLongRange("id",
					Integer.MAX_VALUE, lid, lid, true, true);
			// If no triple has lid as its object any more, the literal has left the database and
			// its document is only deleted.
			final boolean contained = IteratorBuilder.create(index,
					IndexUtils.selectOrder(index, IndexOrder.OC)).first(lid)
					.context(-2L).iterator().hasNext();
			if (!contained) {
				searchIndex.deleteDocuments(idQuery);
			} else {
				// When buildDocument returns null the old document is kept, since deletion happens
				// only together with a replacement.
				final Document doc = buildDocument(index, lid, lit, ctxs);
				monitor.increment(1);
				if (doc != null) {
					searchIndex.deleteDocuments(idQuery);
					searchIndex.addDocument(doc);
				}
			}
			return null;
		}
	}

	/**
	 * Task for the full index: it builds and adds one document, with no delete because the index
	 * was emptied first.
	 */
	private final class AddLiteralTask implements Callable<Void> {

		private final SearchIndexConnection searchIndex;

		private final IndexReader index;

		private final long lid;

		private final Literal lit;

		private final LongArrayList ctxs;

		private final ProgressMonitor monitor;

		private AddLiteralTask(final SearchIndexConnection searchIndex,
				final IndexReader index, final long lid, final Literal lit,
				final LongArrayList ctxs, final ProgressMonitor monitor) {
			this.searchIndex = searchIndex;
			this.index = index;
			this.lid = lid;
			this.ctxs = ctxs;
			this.monitor = monitor;
			this.lit = lit;
		}

		@Override
		public Void call() throws Exception {
			final Document doc = buildDocument(index, lid, lit, ctxs);
			// Counts every literal processed, including those skipped because describe failed.
			monitor.increment(1);
			if (doc != null) {
				searchIndex.addDocument(doc);
			}
			return null;
		}
	}
}
