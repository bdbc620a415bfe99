package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogExecutor;
import com.clarkparsia.stardog.StardogLicenseException;
import com.clarkparsia.stardog.index.io.IndexMetadata;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.plan.cache.PlanCache;
import com.clarkparsia.stardog.plan.cache.SimplePlanCache;
import com.clarkparsia.stardog.util.DateTime;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.NullOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base implementation of an {@link Index} which provides state management and concurrency.</p>
 * 
 *
 */
public abstract class AbstractIndex implements Index {

	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(AbstractIndex.class);

	/**
	 * Output from statistics builds is discarded by default.
	 */
	private Optional<PrintStream> statsOutput = Optional.of(new PrintStream(new NullOutputStream()));

	private final AtomicReference<SelectivityStatistics> statistics = new AtomicReference<SelectivityStatistics>(null);

	private final SelectivityStatistics.Factory statsFactory;

	private final String name;

	private IndexData data;

	private final MappingDictionary mappings;

	private final Directory location;

	/**
	 * Options for the index.
	 */
	private final Metadata options;

	/**
	 * Immutable version of options to hand out.
	 */
	private final Metadata immutableOptions;

	/**
	 * Main lock. Used to serialize access in index data updates and close operations.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Read-write lock used to synchronize changes to the index data.
	 */
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);

	/**
	 * All accessors created to date. Used to update them on data changes and to clean them up on close.
	 */
	private final AccessorRegistry accessors;

	private final AtomicBoolean statsUpdating = new AtomicBoolean(false);

	/**
	 * Non-null while an automatic statistics rebuild is pending or running.
	 */
	private Future<?> statsFuture = null;

	/**
	 * Tracks all open connections for this index
	 */
	private final Cache<IndexConnectionWrapper, IndexConnection> connections = CacheBuilder.newBuilder()
	                                                                             .weakKeys()
	                                                                             .concurrencyLevel(Runtime.getRuntime().availableProcessors())
	                                                                             .expireAfterAccess(StardogConfiguration.get().DATABASE_CONNECTION_AUTO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
	                                                                             .removalListener(new RemovalListener<IndexConnectionWrapper, IndexConnection>() {
		                                                                             // Runs when an entry expires after
		                                                                             // DATABASE_CONNECTION_AUTO_TIMEOUT_MS without
		                                                                             // access, when its wrapper key is collected, or on
		                                                                             // invalidateAll. Close errors are swallowed so
		                                                                             // removal never fails.
		                                                                             @Override
		                                                                             public void onRemoval(RemovalNotification<IndexConnectionWrapper, IndexConnection> e) {
			                                                                             if (e.getValue() != null) {
				                                                                             try {
					                                                                             e.getValue().close();
				                                                                             }
				                                                                             catch (IndexException ex) {
					                                                                             // eh, swallow
				                                                                             }
			                                                                             }
		                                                                             }
	                                                                             })
	                                                                             .build();

	/**
	 * Flag used to indicate the index is in a closed state.
	 */
	private boolean closed = false;

	/**
	 * The query cache for this index.
	 */
	private final PlanCache planCache;

	/**
	 * The size limit on how big the database can be, according to the license.
	 */
	private final IndexLimit indexLimit;

	/**
	 * Creates a new AbstractIndex.
	 *
	 * @param name the name of the index
	 * @param location the location of the on disk data
	 * @param metadata metadata describing the index options
	 * @param data the actual index data
	 * @param mappings the mappings that correspond to the data
	 * @throws IndexException if the index cannot be constructed
	 */
	protected AbstractIndex(final String name, final SelectivityStatistics.Factory statsFactory, final Directory location,
	                      final Metadata metadata, final SingletonIndexData data, final MappingDictionary mappings) throws IndexException {
		Preconditions.checkNotNull(name, "The name of an index cannot be null");
		this.name = name;

		// Working on a copy leaves the caller's metadata untouched. SIZE is taken from the
		// unwrapped data.
		this.options = metadata.copy();
		this.immutableOptions = options.immutable();
		options.set(IndexOptions.SIZE, data.size());

		// When differential indexes exist, the data is wrapped in AggregateIndexData; otherwise
		// the given data is used directly.
		this.data = options.get(IndexOptions.DIFF_INDEX_SIZE) > 0
				// use an AggregateIndexData if we're given diff indexes
		          ? new AggregateIndexData(data, false)
		          : data;

		log.debug("Init data: {}", this.data);

		this.accessors = new AccessorRegistry(this.data);

		this.mappings = mappings;
		this.location = location;
		this.statsFactory = statsFactory;
		this.planCache = new SimplePlanCache();
		// The limit is read from the caller's metadata, not from the copy that is filtered below.
		this.indexLimit = metadata.get(IndexLimit.KEY);

		Preconditions.checkNotNull(indexLimit, "Index limit cannot be null");

		// check if index is too large
		checkSizeLimit(this.data);

		// remove options that are not Index specific (e.g., reasoning)
		Iterables.removeIf(options, Predicates.not(MetaProperties.INDEX_OPTION));

		// This runs only with assertions enabled. It reads INDEX_STRATEGY from options after the
		// filter above, so that key must be an index option.
		assert checkOrders(this.data);
	}

	/**
	 * Returns true only if the data holds exactly the orders of the configured strategy. Each
	 * order found is crossed off; leftovers are missing, and any order not found, including a
	 * repeat, is unexpected.
	 */
	private boolean checkOrders(IndexData data) {
		Set<IndexOrder> missing = Sets.newHashSet(options.get(IndexOptions.INDEX_STRATEGY).getOrders());
		Set<IndexOrder> unexpected = Sets.newHashSet();

		for (IndexOrder o : data.getOrders()) {
			if (!missing.remove(o)) {
				unexpected.add(o);
			}
		}

		boolean ret = missing.isEmpty() && unexpected.isEmpty();

		assert ret : "Missing indexes: " + missing + " Unexpected indexes: " + unexpected;

		assert !data.isClosed() : "Closed index data: " + data;

		return ret;
	}

	private void checkSizeLimit(IndexData data) throws IndexException {
		if (data.size() > indexLimit.getSizeLimit()) {
			throw new IndexException(new StardogLicenseException("Database size exceeds the limit allowed by the license: " + indexLimit.getSizeLimit()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata getOptions() {
		return immutableOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public long size() {
		return data.size();
	}

	/**
	 * Returns the data the index currently reads from; a later update or optimize replaces it.
	 *
	 * @return the current index data
	 */
	public IndexData getData() {
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexData updateData(final IndexWriter writer, boolean shouldClear, final Set<Quad> added, final Set<Quad> removed) throws IndexException {
		Preconditions.checkNotNull(writer);

		int changeCount = added.size() + removed.size();

		boolean noChanges = changeCount == 0;

		// With nothing to clear or change, the current data is returned without taking the lock or
		// checking that the index is open.
		if (!shouldClear && noChanges) {
			return data;
		}

		// serialize data updates
		lock.lock();

		try {
			assertOpen();

			// diff counts every triple a clear removes plus every change applied. Clearing 1,000
			// triples and adding 5 gives 1,005.
			int diff = 0;

			IndexData newData = data;

			if (shouldClear) {
				diff += data.size();
				newData = newData.clear();
			}

			if (!noChanges) {
				diff += changeCount;
				newData = newData.applyChanges(added, removed);
			}

			commitData(writer, newData, diff);

			// By now commitData has replaced data with newData, unless both are the same instance.
			return data;
		} 
		catch (Throwable e) {
			// IndexException and unchecked exceptions are rethrown as they are; other checked
			// exceptions are wrapped in a RuntimeException.
			Throwables.propagateIfPossible(e, IndexException.class);
			throw Throwables.propagate(e);
		} 
		finally {
			lock.unlock();
		}
	}

	/**
	 * Returns false when newData is the current instance. A size over the license limit disposes
	 * newData and throws before options, accessors or data change. Stats and persistence run after
	 * the write lock is released.
	 */
	private boolean commitData(final IndexWriter writer, final IndexData newData, final int diff) throws IndexException {

		if (data == newData) {
			return false;
		}

		long finalSize = newData.size();

		if (finalSize > indexLimit.getSizeLimit()) {
			// unfortunately the newData was created and we don't want that
			// so we dispose it immediately
			newData.dispose();

			throw new IndexException(new StardogLicenseException("Database size exceeds the limit allowed by the license: " + indexLimit.getSizeLimit()));
		}

		// This uses the same monitor as updateMetadata, so these option changes do not interleave
		// with its setAll and persist.
		synchronized (options) {
			options.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
			options.set(IndexOptions.SIZE, finalSize);
			options.set(IndexOptions.DIFF_INDEX_SIZE, differentialSize(newData));

			// The update count grows by every triple cleared, added or removed since the last
			// statistics build. maybeUpdateStats compares it with the index size, and updateStats
			// lowers it.
			long total = options.get(IndexOptions.STATS_UPDATE_COUNT) + diff;
			options.set(IndexOptions.STATS_UPDATE_COUNT, total);
		}

		if (log.isDebugEnabled()) {
			log.debug("Update data: " + data + " -> " + newData + " " + writer);
		}

		// now change data (requires writer locks)
		Lock writeLock = rwLock.writeLock();
		// The write lock waits out createAccessor, which holds the read lock, so no accessor is
		// created from the old data after setData has switched the others.
		writeLock.lock();
		try {
			// update all the active accessors
			accessors.setData(newData);

			// notify writer about status changes
			if (writer != null) {
				accessors.notifyWriter(writer);
			}

			data = newData;
		} 
		finally {
			writeLock.unlock();
		}

		// decide whether to update stats
		maybeUpdateStats();

		// persist changes
		persist();

		return true;
	}

	private int differentialSize(final IndexData data) {
		if (data instanceof AggregateIndexData) {
			return ((AggregateIndexData) data).getDifferentialSize();
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateMetadata(final Metadata options) throws IndexException {
		assertOpen();

		synchronized (this.options) {
			this.options.setAll(options);
			try {
				persistMetadata();
			} 
			catch (IOException e) {
				throw new IndexException(e);
			}
		}
	}

	@VisibleForTesting
	public boolean isStatsUpdating() {
		return statsUpdating.get();
	}

	private void maybeUpdateStats() {
		// The statsUpdating check here is only a quick exit; updateStats itself claims the flag
		// with a compare-and-set.
		if (!options.is(IndexOptions.AUTO_STATS_UPDATE) || statsUpdating.get()) {
			return;
		}

		assert !data.isClosed() : "closed index data for " + this;

		// A rebuild starts only when the index is larger than the minimum size and the update
		// count reaches a tenth of its size. With 2,000,000 triples, that means 200,000 changes.
		final long minSize = options.get(IndexOptions.STATS_UPDATE_DB_MIN_SIZE);
		final long size = data.size();

		// only update stats for non-trivial databases and only if 10%
		// of the total number of triples has changed since last update.
		if (options.get(IndexOptions.STATS_UPDATE_COUNT) >= size / 10 && size > minSize) {
			// The rebuild runs asynchronously. statsFuture lets close cancel it and is cleared
			// when the task ends. Errors are logged at debug level only.
			statsFuture = StardogExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						updateStats();
					} 
					catch (IndexException e) {
						// log the exception but don't propagate it
						log.debug("Error updating stats", e);
					} 
					finally {
						statsFuture = null;
					}
				}
			});
		}
	}

	/**
	 * Forces an update to the statistics sourced from this.
	 */
	private void updateStats() throws IndexException {
		// Only one build runs at a time; a concurrent caller returns at once without waiting for
		// it.
		if (!statsUpdating.compareAndSet(false, true)) {
			return;
		}

		// Changes committed while the statistics are being built stay counted. If the count was
		// 500 before the build and 520 after it, the count becomes 20, not 0.
		try {
			// previous counter value
			final long countBefore = options.get(IndexOptions.STATS_UPDATE_COUNT);

			final SelectivityStatistics newStats = statsFactory
					.builder()
					.build(this, statsOutput);

			setStatistics(newStats);

			// compute counter difference from stated previous value
			final long countDelta = options.get(IndexOptions.STATS_UPDATE_COUNT) - countBefore;

			// Don't clear everything, only reduce the update count by what was
			// used to calculate the new statistics
			updateMetadata(Metadata.of(IndexOptions.STATS_UPDATE_COUNT, countDelta));
		} 
		finally {
			// The flag is cleared even when the build fails, so a later commit can trigger another
			// attempt.
			statsUpdating.set(false);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MappingDictionary getMappings() {
		return mappings;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Directory getLocation() {
		return location;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void optimize() throws IndexException {
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try {
			// commitData takes the write lock again, which ReentrantReadWriteLock allows for the
			// same thread. A null writer skips notifyWriter, and a diff of 0 leaves the update
			// count alone.
			commitData(null, data.optimize(), 0);
		} 
		finally {
			writeLock.unlock();
		}

		long updateCount = options.get(IndexOptions.STATS_UPDATE_COUNT);

		// Statistics are rebuilt synchronously after optimizing if any change is pending, whether
		// or not AUTO_STATS_UPDATE is set. Failures are logged, not thrown.
		if (updateCount > 0) {
			try {
				updateStats();
			} 
			catch (Exception e) {
				log.error("Error updating stats", e);
			}
		}
	}

	protected void assertOpen() {
		if (closed) {
			throw new IllegalStateException("Closed: " + this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IndexException {
		// Repeated calls to close return here without taking the locks.
		if (isClosed()) {
			// already closed, ignore close
			return;
		}

		// The main lock comes first, then the write lock, the same order updateData and commitData
		// use.
		lock.lock();
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();

		SelectivityStatistics stats = getStatistics();

		log.debug("Closing {}", this);

		closed = true;

		try {
			if (statsFuture != null) {
				// cancel/interrupt if necessary; swallow resulting exception
				statsFuture.cancel(true);
				statsFuture = null;
			}

			// Every resource is closed before an error is thrown. A statistics error replaces an
			// earlier data error; a mappings error is kept only if none came before.
			IndexException error = null;

			try {
				data.close();
			} 
			catch (IndexException e) {
				error = e;
			}

			try {
				stats.close();
			} 
			catch (IOException e) {
				error = new IndexException(e);
			}

			try {
				getMappings().close();
			} 
			catch (IOException e) {
				if (error == null) {
					error = new IndexException(e);
				}
			}

			// Invalidating fires the removal listener, which closes each tracked connection.
			connections.invalidateAll();

			accessors.closeAll();

			if (error != null) {
				throw error;
			}
		} 
		finally {
			writeLock.unlock();
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectivityStatistics getStatistics() {
		return statistics.get();
	}

	public void setStatistics(SelectivityStatistics stats) throws IndexException {
		assertOpen();

		final SelectivityStatistics oldStats;
		synchronized (statistics) {
			oldStats = statistics.getAndSet(stats);
		}

		if (oldStats != null) {
			oldStats.addRef();
			oldStats.release();
		}
	}

	/**
	 * Returns the factory used to build the selectivity statistics.
	 * 
	 * @return the statistics factory 
	 */
	protected SelectivityStatistics.Factory getStatsFactory() {
		return statsFactory;
	}

	/**
	 * Get a reference to the query cache for this index.
	 *
	 * @return the query cache
	 */
	public final PlanCache getPlanCache() {
		return planCache;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends IndexAccessor> T createAccessor(IndexAccessorFactory<T> factory) {
		// The read lock keeps the index data from changing while the accessor is created.
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try {
			final T accessor;
			// Statistics are read under the same monitor that setStatistics uses to swap them.
			synchronized (statistics) {
				accessor = factory.create(data, mappings, statistics.get());
			}

			accessors.register(accessor);

			if (log.isDebugEnabled()) {
				log.debug("Create accessor: {} - {}", data, accessor);
			}

			return accessor;
		} 
		finally {
			readLock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeAccessor(final IndexAccessor accessor) {
		// ignore if index closed
		if (!closed) {
			accessors.unregister(accessor);

			if (log.isDebugEnabled()) {
				log.debug("Close accessor: {}", accessor);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IndexConnection openConnection() throws IndexException {
		assertOpen();

		return new IndexConnectionImpl(this);
	}

	@Override
	public String toString() {
		return "Index(" + name + ")";
	}

	@SuppressWarnings("unchecked")
	protected void persist() throws IndexException {
		try {
			// All three persist steps go through one ExecutionGroup, and any failure from them
			// surfaces as an IndexException.
			ExecutionGroup.create(true)
			                .add(new Callable<Void>() {
				                @Override
				                public Void call() throws Exception {
					                getMappings().persist();
					                return null;
				                }
			                })
			                .add(new Callable<Void>() {
				                @Override
				                public Void call() throws Exception {
					                data.persist();
					                return null;
				                }
			                })
			                .add(new Callable<Void>() {
				                @Override
				                public Void call() throws Exception {
					                synchronized (options) {
						                persistMetadata();
					                }
					                return null;
				                }
			                })
			                .executeAndWait();
		} 
		catch (Exception e) {
			throw new IndexException(e);
		}
	}

	protected abstract IndexMetadata getMetadata();

	protected void persistMetadata() throws IOException {
		IndexMetadata metadata = getMetadata();

		IOFile index = location.getFile("index.metadata", IOFile.Mode.READ_WRITE);

		// Metadata is serialized to memory first, so a failure in write leaves the file untouched.
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();

		try {
			metadata.write(tmp);

			// Truncating first stops bytes from a longer earlier metadata file from surviving past
			// the new content. Other file types are written from their current position.
			if (index instanceof DiskFile) {
				// clear the file when using NIO memory mapped files
				((DiskFile) index).getChannel().truncate(0);
				index.setPosition(0);
			}

			index.write(tmp.toByteArray());
			index.flush();
		} 
		finally {
			// The file is closed even when writing fails.
			index.close();
			tmp.close();
		}
	}
}
