/*
 * Base for bulk loaders. It merges the options and caps the bucket size when memory is low. Each
 * added quad is counted; whenever the counter signals a report, progress is printed and the
 * license size limit is checked before the quad goes to the subclass's _add. Namespaces are mapped
 * and kept in a bounded queue.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogLicenseException;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ReportIntervalCounter;
import com.google.common.io.NullOutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.openrdf.model.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexBulkLoader implements IndexBulkLoader {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexBulkLoader.class);

	/**
	 * Number of triples between progress reports and size-limit checks.
	 */
	private final int reportInterval = 1000000;

	protected final Timer mLoadTimer;

	protected final ReportIntervalCounter mReporter;

	protected final PrintStream reporter;

	protected static DurationFormat FORMAT  = DurationFormat.LONG;

	protected final Metadata mOptions;

	private final BlockingQueue<Namespace> namespaces;
	private final long sizeLimit;

	/**
	 * Creates a new AbstractIndexBulkLoader.
	 */
	protected AbstractIndexBulkLoader(Metadata options, Metadata fallback) {
		mOptions = MetaProperties.combine(fallback, options);
		
		mReporter = new ReportIntervalCounter(reportInterval);
		// The limit comes from the merged options, so either source may supply it.
		sizeLimit = mOptions.get(IndexLimit.KEY).getSizeLimit();

		// Handle low memory on small values of page and bucket sizes
		// Default page and bucket settings need roughly 756mb of free space
		long minMemory = ((1024*1024)*100)+((1024*1024)*656);
		// minMemory is 100 MiB plus 656 MiB, i.e. 756 MiB or 792,723,456 bytes, compared against
		// the maximum heap.
		long max = Memory.max(); 

		if (max < minMemory) {
			int bucketSize = mOptions.get(DiskOptions.BULK_LOADING_BUCKET_SIZE);
			// Only lowers the bucket size: a configured 500000 becomes 100000, while 50000 stays
			// 50000.
			mOptions.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, Math.min(100000, bucketSize));
			LOGGER.debug("Overriding bucket length due to low memory: "  + Memory.readable(max));
		}

		mLoadTimer = GlobalTimer.start(this.getClass().getSimpleName() + ".add");

		PrintStream stream = options.get(IndexOptions.BULK_LOADER_OUTPUT);
		// Progress goes to the configured stream only when the progress monitor is enabled;
		// otherwise it is discarded.
		reporter = StardogConfiguration.get().LOAD_PROGRESS_MONITOR
		           ? stream
		           : new PrintStream(new NullOutputStream());

		// Capacity 100: offer in addNamespace returns false without blocking once the queue is
		// full, so later namespaces are not kept.
		namespaces = new ArrayBlockingQueue<Namespace>(100);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Loader: " + getClass().getName());
			LOGGER.debug("Page  : " + Memory.readable(DiskOptions.pageSize(mOptions)));
			LOGGER.debug("Bucket: " + Numbers.readable(DiskOptions.bulkLoadingBucketSize(mOptions)));
		}
	}

	protected long getTripleCount() {
		return mReporter.getCount();
	}

	protected abstract void _add(Quad nquad) throws IOException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void add(final long s, final long p, final long o) throws IOException {
		// Triples are stored as quads with -1 as the graph id.
		add(s, p, o, -1L);
	}

	protected void assertSizeLimit() throws IOException {
		// Compares the running triple count, not the index size, against the license limit.
		if (mReporter.getCount() > sizeLimit) {
			throw new IOException(new StardogLicenseException("Database size exceeds the limit allowed by the license: " + sizeLimit));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void add(final long s, final long p, final long o, final long g) throws IOException {
		// The limit is checked only when increment() signals a report, so the count can pass the
		// limit by up to one interval before the exception.
		if (mReporter.increment()) {
			reportProgress(false);
			assertSizeLimit();
		}

		QuadImpl nquad = new QuadImpl(s, p, o, g);
		_add(nquad);
	}

	/**
	 * Subclasses do not need to store prefixes as they can query them
	 * from {@link #getNamespaces()}.
	 */
	@Override
	public void addNamespace(String prefix, String name) {
		try {
			// Mapping the namespace IRI adds it to the dictionary; values that are not IRIs fail
			// here and are skipped.
			getMappings().map(Values.uri(name));
		}
		catch (final Exception ex) {
			// Silently ignore. Can occur when the namespace does not look like an iri.
		}

		namespaces.offer(Values.namespace(prefix, name));
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		return namespaces;
	}

	protected void reportProgress(boolean forced) {
		long total = getTripleCount();

		if (LOGGER.isDebugEnabled()) {
			// Stopping the timer yields the last batch duration; it is restarted below so the next
			// batch is timed separately.
			long last = mLoadTimer.stop();
			// A forced report counts only the triples since the last report; a regular one counts
			// a full interval.
			long batchSize = forced ? mReporter.getUnreported() : mReporter.getInterval();
			reporter.format("Loaded %s triples in %s (%s) (Last Batch: %s %s)%n",
				Numbers.readable(total),
				mLoadTimer.format(),
				tps(total, mLoadTimer.getTotal()),
				DurationFormat.MEDIUM.format(last),
				tps(batchSize, last));
			mLoadTimer.start();
		}
		else {
			reporter.format("Loaded %s triples in %s (%s)%n", Numbers.readable(total), mLoadTimer.format(), tps(total, mLoadTimer.getElapsed()));
		}
		reporter.flush();

	}

	protected static String tps(long total, long elapsed) {
		// A zero elapsed time prints 0.0 instead of dividing; for example, 2,000,000 over 40,000
		// prints 50.0K triples/sec.
		return String.format("%1.1fK triples/sec", elapsed == 0 ? 0f : total / (float) elapsed);
	}
}
