/*
 * An index that keeps its data in memory and, when the persist option is set, writes it to a data
 * directory under the index home. Synchronous mode writes on every persist() call. Asynchronous
 * mode schedules a background PersistTask one second later and counts the pending flushes, and
 * close() writes once more if any are still counted. Each write holds a file-system lock named
 * "write.lock" in the data directory, so writers in different processes do not overlap.
 */
package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.StardogExecutor;
import com.clarkparsia.stardog.index.AbstractIndex;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.io.IndexMetadata;
import com.clarkparsia.stardog.index.statistics.MemCharacteristicSetStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An in-memory implementation of the {@link Index} API which can optionally be persisted to disk.
 * </p>
 * 
 * 
 */
final class BAIndex extends AbstractIndex implements Index {

	private static Logger LOG = LoggerFactory.getLogger(BAIndex.class);

	/**
	 * Five minutes, i.e. 300000 ms, the longest persistWithLock waits for the file lock before
	 * failing.
	 */
	private static final long LOCK_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

	public static final SelectivityStatistics.Factory DEFAULT_STATS_FACTORY = new MemCharacteristicSetStatistics.Factory();

	private boolean persistent;
	/**
	 * Stays Sync unless updatePersistence finds the persist option set.
	 */
	private Persist persistMode = Persist.Sync;
	/**
	 * Counts delayed flushes scheduled but not yet completed; close() uses it to decide whether a
	 * final synchronous write is needed.
	 */
	private AtomicInteger pendingFlushes = new AtomicInteger(0);

	/**
	 * Create a new in-memory index.
	 *
	 * @param options index options
	 * @param statsFactory statistics factory
	 * @param data the index raw data
	 * @param dictionary dictionary
	 * @throws IndexException 
	 */
    BAIndex(Metadata options, SelectivityStatistics.Factory statsFactory, BAData data, MappingDictionary dictionary) throws IndexException {
	    super(IndexOptions.name(options), statsFactory, createHomeDirectory(options), options, data, dictionary);

	    // Statistics are built right after the superclass has the data and dictionary, and before
	    // persistence is configured.
	    setStatistics(statsFactory.builder().build(this, Optional.of(options.get(IndexOptions.BULK_LOADER_OUTPUT))));

	    updatePersistence();
	}

	/**
	 * Returns null when the options give no home, leaving the index with no on-disk location.
	 */
	private static Directory createHomeDirectory(Metadata options) {
		File fileHome = IndexOptions.home(options);
		try {
			return fileHome == null ? null : new DiskDirectory(IndexUtils.getDataDir(fileHome), new ChannelFile.Factory());
		} catch (IOException io) {
			throw new RuntimeException(io);
		}
	}

	/**
	 * Without the persist option, persistent stays false and persist() does nothing.
	 */
	private void updatePersistence() {
		Metadata options = getOptions();
		if (IndexOptions.isPersist(options)) {
			setPersistent(true);
			if (options.is(IndexOptions.SYNC)) {
				setPersistMode(Persist.Sync);
			}
			else {
				setPersistMode(Persist.Async);
			}
		}
	}
	
	private void setPersistent(boolean b) {
		persistent = b;
	}
	
	private void setPersistMode(Persist mode) {
		persistMode = mode;
	}
	
	boolean isPersistent() {
		return persistent;
	}
	
	Persist getPersistMode() {
		return persistMode;
	}
	
	@Override
	protected IndexMetadata getMetadata() {
		return new IndexMetadata(1, getOptions());
	}

	@Override
	public void close() throws IndexException {
		// Writes directly rather than waiting for scheduled tasks; those tasks see isClosed()
		// afterwards and return without writing.
		if (pendingFlushes.get() > 0) {
			persistWithLock();
		}
		super.close();
	}

	@Override
	public String toString() {
		return "BA" + super.toString();
	}
	
	/*
	 * Async indexes will persist in a background thread
	 * Sync indexes will persist immediately. 
	 */
	@Override
	public void persist() throws IndexException {
		if (!isPersistent()) {
			return;
		}

		LOG.debug("Persisting memory index");
		if (getPersistMode() == Persist.Sync) {
			persistWithLock();
		}
		else {
			// schedule a background flush
			scheduleFlush(1000);
		}
	}

	/**
	 * A zero delay runs the task at once and is not counted in pendingFlushes; any other delay is
	 * counted before scheduling.
	 */
	private void scheduleFlush(long delayTime) {
		if (delayTime == 0L) {
			StardogExecutor.execute(new PersistTask());
		}
		else {
			pendingFlushes.incrementAndGet();
			StardogExecutor.schedule(new PersistTask(), delayTime, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Requires the location to be a DiskDirectory. An unobtained lock or any IOException becomes
	 * IndexException, and the lock is released in finally even when the write fails.
	 */
	void persistWithLock() throws IndexException {
		Lock lock = null;
		try {
			DiskDirectory diskDir = (DiskDirectory) getLocation();
			File f = diskDir.getRootDir();
			LockFactory factory = new NativeFSLockFactory(f);
			lock = factory.makeLock("write.lock");
			if (!lock.obtain(LOCK_TIMEOUT_MILLIS)) {
				throw new IOException("Memory index persistence failed, could not obtain write lock");
			}
			// persist
			super.persist();
		} catch (IOException io) {
			throw new IndexException(io);
		}
		finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException io) {
					throw new IndexException(io);
				}
			}
		}
	}

	public enum Persist { Sync, Async }

	private class PersistTask implements Runnable {
		@Override
		public void run() {
			// Synchronizes on the index, so two tasks of the same index never write at the same
			// time.
			synchronized (BAIndex.this) {
				if (isClosed()) {
					return;
				}
				try {
					LOG.debug("Persisting the in-memory index...");
					persistWithLock();
					pendingFlushes.decrementAndGet();
				} catch (Exception e) {
					LOG.warn("Persistence failed for the in-memory index", e);
					// On failure, a retry is scheduled after 1 ms; because the delay is not zero,
					// it is counted again in pendingFlushes.
					scheduleFlush(1);
				}
			}
		}
	}
}
