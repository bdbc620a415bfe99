/*
 * Implements a database over an Index. It builds the transaction manager and logs, the optional
 * full-text search index, and connections that combine index, reasoner, search and integrity-check
 * (ICV) parts. Construction sets up in-memory, non-durable transaction logging. initialize() must
 * run before openConnection or optimize, because both check the initialized flag; when durable
 * transactions are enabled, it first recovers and then switches to disk-backed logs. Callers get a
 * wrapper for each opened connection, and the wrapper is the key in an access-expiring, weak-keyed
 * cache whose removal listener closes the real connection. Search reindex jobs go on a Quartz
 * scheduler under a job group named after the database.
 */
package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.Database;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.SystemInfo;
import com.clarkparsia.stardog.icv.tx.XaICValidator;
import com.clarkparsia.stardog.icv.tx.XaICValidatorFactory;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndex;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.SearchSupport;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.index.search.tx.XaSearchConnection;
import com.clarkparsia.stardog.index.search.tx.XaSearchConnectionFactory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.reasoning.Reasoner;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.ReasonerGroup;
import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.clarkparsia.stardog.reasoning.xa.XaReasonerConnection;
import com.clarkparsia.stardog.reasoning.xa.XaReasonerConnectionFactory;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.clarkparsia.stardog.tx.StardogTxManager;
import com.clarkparsia.stardog.tx.impl.StardogXid;
import com.clarkparsia.stardog.tx.log.DefaultTxLog;
import com.clarkparsia.stardog.tx.log.DirectTxLogBuffer;
import com.clarkparsia.stardog.tx.log.InMemTxLogBuffer;
import com.clarkparsia.stardog.tx.log.NoOpBranchTxLog;
import com.clarkparsia.stardog.tx.log.RecordDiskTxLogger;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.ResourceManager;
import com.clarkparsia.stardog.tx.xa.XaIndexConnection;
import com.clarkparsia.stardog.tx.xa.XaIndexConnectionFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Default database implementation utilizing an {@link Index} for storing and indexing statements.
 * </p>
 */
final class DatabaseImpl implements Database {

	private static Logger LOG = LoggerFactory.getLogger(DatabaseImpl.class);

	/**
	 * Statement store behind every connection; its HOME option is the directory that holds the
	 * transaction logs and the search index.
	 */
	private final Index index;
	/**
	 * Branch transaction log passed to every XA wrapper built in openConnection; a NoOpBranchTxLog
	 * until initialize installs a RecordDiskTxLogger for durable transactions.
	 */
	private TxBranchLog branchTxLog;
	/**
	 * Derived from the database name by StardogXid.generateBranchId and returned by getId.
	 */
	private final byte[] branchId;
	private final String databaseName;
	/**
	 * Replaced once by initialize; each connection captures the manager in effect when it is
	 * opened.
	 */
	private TransactionManager txManager;

	private final ReasonerGroup reasonerGroup;
	/**
	 * Taken from SearchSupport at construction, or null without search support; openConnection
	 * opens no search connection while it is null.
	 */
	private final IndexingStrategy indexingStrategy;

	private final XaIndexConnectionFactory indexConnectionFactory;

	/**
	 * Wraps reasoner connections for XA transactions; left null when the injector has no binding.
	 */
	@Inject(optional = true)
	@Nullable
	private XaReasonerConnectionFactory mXaReasonerConnectionFactory;

	/**
	 * Used only when a search index and an indexing strategy both exist; while null, connections
	 * are opened without search.
	 */
	@Inject(optional = true)
	@Nullable
	private XaSearchConnectionFactory mXaSearchConnectionFactory;

	/**
	 * Optional factory for creating {@link XaICValidator} instances, used only when ICV is enabled.
	 * It may be left unbound.
	 */
	@Inject(optional = true)
	@Nullable
	private XaICValidatorFactory mXaICVFactory;

	/**
	 * Each connection gets its own plan generator and executable plan factory from these
	 * providers.
	 */
	private final Provider<PlanGenerator> planGeneratorProvider;
	private final Provider<ExecutablePlanFactory> executablePlanFactoryProvider;

	/**
	 * Read on every getOptions call, so later calls see whatever metadata the supplier currently
	 * returns.
	 */
	private final Supplier<Metadata> metadataSupplier;

	/**
	 * Null until initSearchIndex creates it, and stays null when search is off, the plugin is
	 * missing or creation fails.
	 */
	private SearchIndex searchIndex;

	/**
	 * Maps each wrapper handed to callers to its real connection. Weak keys drop an entry once
	 * callers no longer reference the wrapper, and expireAfterAccess drops one left untouched for
	 * DATABASE_CONNECTION_AUTO_TIMEOUT_MS. In both cases the removal listener closes the real
	 * connection, so the cache owns that lifecycle. Guava compares weak keys by identity.
	 */
	private final Cache<DatabaseConnectionWrapper, DatabaseConnection> connectionCache =
		CacheBuilder.newBuilder().weakKeys().concurrencyLevel(Runtime.getRuntime().availableProcessors()).
			expireAfterAccess(StardogConfiguration.get().DATABASE_CONNECTION_AUTO_TIMEOUT_MS, TimeUnit.MILLISECONDS).
				removalListener(new RemovalListener<DatabaseConnectionWrapper, DatabaseConnection>() {

					@Override
					public void onRemoval(RemovalNotification<DatabaseConnectionWrapper, DatabaseConnection> notification) {
						// Close errors are swallowed, so a failing connection still leaves the
						// cache without an exception reaching the caller that caused the removal.
						if (notification.getValue() != null) {
							try {
								notification.getValue().close();
							}
							catch (StardogException ignored) {

							}
						}
					}
				}).build();

	/**
	 * Seeded from the ONLINE option; openConnection refuses to open anything unless this holds
	 * ONLINE.
	 */
	private DatabaseStateHolder validState;
	/**
	 * Seeded from the SEARCH_INDEX_STATE option; initSearchIndex and non-sync commits update it,
	 * and CLEAN means no reindex is needed.
	 */
	private com.clarkparsia.stardog.db.SearchIndexState searchIndexState;

	private final OptionalConstructorParam<SearchSupport> searchSupport;

	/**
	 * Jobs for this database use its name as the Quartz group, which hasExecutingJobs and
	 * removeScheduledJobs match on.
	 */
	private final Scheduler scheduler;

	private final SystemInfo systemInfo;

	/**
	 * Makes transaction-log setup in initialize happen on the first call only.
	 */
	private boolean initialized = false;

	private final Provider<TxRecoveryImpl> txRecoveryProvider;
	private final ResourceManager resourceManager;

	/**
	 * The name, metadata supplier and index are per-database assisted arguments; the injector
	 * supplies everything else.
	 */
	@AssistedInject
	DatabaseImpl(final Provider<PlanGenerator> planGeneratorProvider,
				 final Provider<ExecutablePlanFactory> executablePlanFactoryProvider,
			     final ReasonerGroup reasonerGroup,
				 final OptionalConstructorParam<SearchSupport> searchSupport,
				 final XaIndexConnectionFactory indexConnectionFactory,
				 final SystemInfo systemInfo,
				 final Scheduler scheduler,
				 final Provider<TxRecoveryImpl> txRecoveryProvider,
				 final ResourceManager manager,
				 @Assisted final String name,
				 @Assisted final Supplier<Metadata> options,
				 @Assisted final Index index) throws SchedulerException, StardogException {

		this.indexConnectionFactory = indexConnectionFactory;
		this.planGeneratorProvider = planGeneratorProvider;
		this.executablePlanFactoryProvider = executablePlanFactoryProvider;
		this.reasonerGroup = reasonerGroup;

		// Assigned before the getOptions calls below, which read through this supplier.
		this.metadataSupplier = options;

		this.index = index;
		branchId = StardogXid.generateBranchId(name);
		databaseName = name;

		this.txRecoveryProvider = txRecoveryProvider;
		this.resourceManager = manager;

		// just start with transactions disabled
		branchTxLog = new NoOpBranchTxLog();
		// getTxMgr has a working manager even before initialize, but nothing written through it
		// survives a restart.
		txManager = new StardogTxManager(new DefaultTxLog(new InMemTxLogBuffer()), resourceManager);

		this.systemInfo = systemInfo;
		this.scheduler = scheduler;

		this.searchSupport = searchSupport;

		searchIndexState = new com.clarkparsia.stardog.db.SearchIndexState(getOptions().get(DatabaseOptions.SEARCH_INDEX_STATE));

		// Calls searchSupport.get() a second time only when the first call returned non-null.
		indexingStrategy = searchSupport.get() != null ? searchSupport.get().getIndexingStrategy() : null;

		// Starts OFFLINE unless the ONLINE option is set.
		validState = getOptions().is(DatabaseOptions.ONLINE) ? new DatabaseStateHolder(this, DatabaseValidState.ONLINE)
		                                                     : new DatabaseStateHolder(this, DatabaseValidState.OFFLINE);
	}

	@Override
	public void initialize() throws StardogException {
		// The search index is created and, when needed, reindexed before transaction recovery
		// runs.
		initSearchIndex();

		if (searchIndex != null) {
			checkSearchReindexMode();
		}

		// Runs only on the first call with durable transactions on. Recovery replays the old logs
		// before the files are reopened for new writes, so incomplete transactions are resolved
		// before new ones are logged. Example: a database named "people" uses tx.log and
		// people.log under HOME.
		if (!initialized && getOptions().is(DatabaseOptions.TRANSACTIONS_DURABLE)) {
			File home = index.getOptions().get(IndexOptions.HOME);
			File txLogFile = new File(home, "tx.log");
			File logFile = new File(home, getName() + ".log");

			try {
				LOG.debug("Attempting recovery of any incomplete transactions of {}", getName());
				// Recovery gets both log files and this database; every checked failure is
				// rethrown wrapped in a StardogException.
				txRecoveryProvider.get().recover(txLogFile, logFile, this);
				LOG.debug("Recovery of {} successfully completed.", getName());
			}
			catch (NotSupportedException e) {
				throw new StardogException(e);
			}
			catch (SystemException e) {
				throw new StardogException(e);
			}
			catch (IOException e) {
				throw new StardogException(e);
			}
			catch (ReasoningException e) {
				throw new StardogException(e);
			}

			// Passes regexes matching numbered variants such as tx.log.1 and people.log.2, along
			// with the base file names, to DatabaseFiles.renameLogFiles.
			DatabaseFiles.renameLogFiles(index.getOptions().get(IndexOptions.HOME), "tx\\.log\\.[0-9]*", "tx.log");
			DatabaseFiles.renameLogFiles(index.getOptions().get(IndexOptions.HOME), getName() + "\\.log\\.[0-9]*",
			                             getName() + ".log");

			try {
				// In "rwd" mode, RandomAccessFile writes each update to the file's content
				// synchronously to the storage device.
				DefaultTxLog txLog = new DefaultTxLog(txLogFile, new DirectTxLogBuffer(new RandomAccessFile(txLogFile, "rwd")));
				txLog.init();
				// Replaces the in-memory manager from the constructor with one backed by the disk
				// log.
				txManager = new StardogTxManager(txLog, resourceManager);
				// Creates the branch log file and its parent directories when absent; a false
				// return from createNewFile aborts initialize.
				if (!logFile.exists()) {
					Files.createParentDirs(logFile);
					if (!logFile.createNewFile()) {
						throw new StardogException("Cannot create file for transaction logs");
					}
				}

				RecordDiskTxLogger branchLog = new RecordDiskTxLogger(logFile);
				try {
					branchLog.init();
				}
				catch (XAException e) {
					throw new StardogException("Error initializing transaction log for database.", e);
				}
				// Assigned only after init succeeds, so a failed init leaves the no-op log in
				// place.
				branchTxLog = branchLog;
			}
			catch (IOException e) {
				throw new StardogException(e);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Pruning old transaction logs");
			}
		}
		else if (!initialized){
			// With durable transactions off, the first call installs fresh in-memory logs like
			// those the constructor builds.
			branchTxLog = new NoOpBranchTxLog();
			txManager = new StardogTxManager(new DefaultTxLog(new InMemTxLogBuffer()), resourceManager);
		}

		initialized = true;
	}

	/**
	 * Acts on SEARCH_REINDEX_MODE, compared case-insensitively. With "async" and a state other
	 * than CLEAN, it schedules a background job. A value that is neither "sync" nor "async" goes
	 * to DatabaseFiles.reindexOnInvalidMode. With "sync" and a state other than CLEAN, it rebuilds
	 * now and blocks initialize. A CLEAN index in either valid mode needs nothing; for example,
	 * "ASYNC" with DIRTY schedules a job.
	 */
	private void checkSearchReindexMode() throws StardogException {
		final String reindexMode = getOptions().get(DatabaseOptions.SEARCH_REINDEX_MODE);
		if (reindexMode.equalsIgnoreCase("async") && getSearchIndexState().getState() != SearchIndexValidState.CLEAN) {
			scheduleReindexJob();
		}
		else if (!reindexMode.equalsIgnoreCase("sync") && !reindexMode.equalsIgnoreCase("async")) {
			DatabaseFiles.reindexOnInvalidMode(this);
		}
		else if (reindexMode.equalsIgnoreCase("sync") && getSearchIndexState().getState() != SearchIndexValidState.CLEAN) {
			// Search and indexing failures from the rebuild abort initialize as StardogExceptions.
			try {
				DatabaseFiles.rebuildSearchIndex(this);
			}
			catch (SearchException e) {
				throw new StardogException(e);
			}
			catch (IndexingException e) {
				throw new StardogException(e);
			}
		}
	}

	private void scheduleReindexJob() {
		// A REALLY_DIRTY index gets no job from here.
		if (searchIndexState.getState() == SearchIndexValidState.REALLY_DIRTY) {
			return;
		}
		try {
			// The current time in milliseconds names the job, and the database name is its group;
			// the job data map carries this database under "mDatabase" for SearchReindexJob.
			final JobDetail job = JobBuilder.newJob(SearchReindexJob.class).withIdentity("job:" + System.currentTimeMillis(), getName()).build();
			job.getJobDataMap().put("mDatabase", this);

			final Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("trigger:" + System.currentTimeMillis(), getName())
					.startNow()
					.forJob(job)
					.build();
			// A scheduler failure is only logged, so the caller carries on without a reindex.
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			LOG.error("There was a problem with the Scheduler. The request will be ignored", e);
		}
	}

	/**
	 * Acts only when the options mark the database searchable and a SearchSupport plugin is
	 * present. Without a HOME directory, the index is built without a directory and marked DIRTY.
	 * With HOME, it lives in the "waldo" subdirectory: a newly created directory means DIRTY
	 * (nothing indexed yet), and an existing one means CLEAN. Creation failures are logged, and
	 * searchIndex keeps its previous value.
	 */
	void initSearchIndex() {
		if (DatabaseOptions.isSearchable(getOptions()) && searchSupport.get() != null) {
			try {
				File home = index.getOptions().get(IndexOptions.HOME);

				if (home == null) {
					searchIndexState.setState(SearchIndexValidState.DIRTY);
					searchIndex = searchSupport.get().getIndexFactory().create();
				}
				else {
					if (!home.exists()) {
						home.mkdir();
					}

					File searchHome = new File(home,"waldo");
					if (!searchHome.exists()) {
						if (!searchHome.mkdir()) {
							// If mkdir fails, the state stays as it was, and creating the index is
							// still attempted on that path.
							LOG.warn("Could not create directory for waldo search index");
						}
						else {
							searchIndexState.setState(SearchIndexValidState.DIRTY);
						}
					}
					else {
						searchIndexState.setState(SearchIndexValidState.CLEAN);
					}
					searchIndex = searchSupport.get().getIndexFactory().create(searchHome, index, indexingStrategy);
				}
			}
			catch (SearchException e) {
				LOG.warn("There was an error while creating the search index, full-text search will be disabled.", e);
			}
			catch (IndexingException e) {
				LOG.warn("{} specified as a searchable index, but the Waldo index format is out of date and migration failed.  Search currently disabled.", getName());
			}
		}
		else if (DatabaseOptions.isSearchable(getOptions()) && searchSupport.get() == null) {
			LOG.info("{} specified as a searchable index, but the Waldo plugin is not installed.  Search currently disabled.", getName());
		}
		else {
			// Searchable but lacking the plugin logs and leaves searchIndex unchanged; only a
			// non-searchable database clears it here.
			searchIndex = null;
		}
	}

	@Override
	public String getName() {
		return databaseName;
	}

	@Override
	public byte[] getId() {
		return branchId;
	}

	@Override
	public TransactionManager getTxMgr() {
		return txManager;
	}

	Index getIndex() {
		return index;
	}

	SearchIndex getSearchIndex() {
		return searchIndex;
	}

	@Override
	public Metadata getOptions() {
		return metadataSupplier.get();
	}

	DatabaseStateHolder getValidState() {
		return validState;
	}

	com.clarkparsia.stardog.db.SearchIndexState getSearchIndexState() {
		return searchIndexState;
	}

	IndexingStrategy getIndexingStrategy() {
		return indexingStrategy;
	}

	boolean hasOpenConnections() {
		// Guava's size can still count entries that are expired or whose keys were collected but
		// not yet cleaned up.
		return connectionCache.size() > 0;
	}

	@Override
	public int getOpenConnectionCount() {
		return (int) connectionCache.size();
	}

	Scheduler getScheduler() {
		return scheduler;
	}

	boolean hasExecutingJobs() throws SchedulerException {
		// Matches running jobs by group, which is the database name set in scheduleReindexJob.
		for (JobExecutionContext ctx : scheduler.getCurrentlyExecutingJobs()) {
			if (ctx.getJobDetail().getKey().getGroup().equals(getName())) {
				return true;
			}
		}
		return false;
	}

	void markOnline() {
		try {
			// Persists the ONLINE flag through SystemInfo only; validState is not touched here,
			// and failures are logged rather than thrown.
			systemInfo.set(databaseName, DatabaseOptions.ONLINE, true);
		}
		catch (StardogException e) {
			LOG.error("There was a problem updating the state of the database");
		}
	}

	void markOffline() {
		try {
			// Same as markOnline with the flag cleared.
			systemInfo.set(databaseName, DatabaseOptions.ONLINE, false);
		}
		catch (StardogException e) {
			LOG.error("There was a problem updating the state of the database");
		}
	}

	void invalidateConnections() {
		// invalidateAll fires the removal listener, closing every real connection; it locks the
		// same monitor as the put in openConnection.
		synchronized (connectionCache) {
			connectionCache.invalidateAll();
		}
	}

	@Override
	public void optimize() throws StardogException {
		// Requires a prior initialize; failures from the index are rethrown with the database
		// name.
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot open a connection", getName()));

		try {
			getIndex().optimize();
		}
		catch (IndexException e) {
			throw new StardogException(String.format("There was an error while attempting to optimize the index for the database %s.", getName()), e);
		}
	}

	@Override
	public void close() throws StardogException {
		// Order: branch log, reasoners, open connections, index, then scheduled jobs. If
		// index.close throws, the job removal at the end is not reached.
		try {
			if (branchTxLog != null) {
				branchTxLog.close();
			}
		}
		catch (IOException e) {
			// A failure to close the branch log is logged, and shutdown continues.
			LOG.warn("Error closing the branch transaction log, message was: " + e.getMessage());
		}

		reasonerGroup.close();

		invalidateConnections();
		try {
			index.close();
		}
		catch (IndexException e) {
			throw new StardogException(e);
		}

		removeScheduledJobs();
	}

	/**
	 * Interrupts and removes any jobs scheduled for this database.
	 */
	void removeScheduledJobs() {
		try {
			// Copies the keys into a list before the loop deletes jobs, and handles each job on
			// its own: a failed interrupt still tries the delete.
			for (JobKey jobKey : Lists.newArrayList(getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(getName())))) {
				try {
					getScheduler().interrupt(jobKey);
				}
				catch (UnableToInterruptJobException e) {
					LOG.warn("Unable to interrupt running job on shutdown for {}, this job could be in an invalid state", getName());
				}
				try {
					getScheduler().deleteJob(jobKey);
				}
				catch (SchedulerException e) {
					LOG.warn("Unable to delete scheduled job on shutdown for {}, this job could be in an invalid state", getName());
				}
			}
		}
		catch (SchedulerException e) {
			LOG.warn("Failed to list running or scheduled jobs for {} on shutdown", getName());
		}
	}

	/**
	 * Returns a {@link Reasoner} for the specified type of reasoning.
	 *
	 * @param theType the reasoning to supported by the Reasoner
	 * @return the reasoner, or null if the type is {@link ReasoningType#NONE} and no Reasoner supports it
	 * @throws StardogException if no Reasoner supports any other reasoning type
	 */
	Reasoner getReasoner(final ReasoningType theType) throws StardogException {
		// Returning null is allowed only for NONE; any other unsupported type throws.
		Reasoner aReasoner = reasonerGroup.getReasoner(theType);

		if (aReasoner == null && theType != ReasoningType.NONE) {
			throw new StardogException("Unsupported or unknown reasoning type: " + theType);
		}

		return aReasoner;
	}

	/**
	 * Open a new {@link com.clarkparsia.stardog.DatabaseConnection} to the underlying repository
	 *
	 * @param theType the level of reasoning to do in the connection
	 * @return the connection
	 * @throws com.clarkparsia.stardog.StardogException if there is an error anywhere in the database during connection opening
	 */
	@Override
	public DatabaseConnection openConnection(final ReasoningType theType) throws StardogException {
		// Before opening anything, checks that the database is initialized and that validState is
		// ONLINE.
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot open a connection", getName()));

		if (validState.getState() != DatabaseValidState.ONLINE) {
			LOG.error("Cannot open connections. The database is not online.");
			throw new StardogException("Cannot open connections. The database is not online.");
		}

		IndexConnection aIndexConnection = null;
		ReasonerConnection aReasonerConnection = null;
		XaReasonerConnection aXaReasonerConnection = null;
		SearchIndexConnection aSearchConn = null;
		XaSearchConnection aXaSearchConnection = null;
		XaICValidator aICVExec = null;

		try {
			long aTime = System.currentTimeMillis();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Opening connection to {}", databaseName);
			}

			PlanGenerator aPlanGenerator = planGeneratorProvider.get();
			ExecutablePlanFactory aExecPlanFactory = executablePlanFactoryProvider.get();

			// open an index connection
			aIndexConnection = index.openConnection();
			Reasoner aReasoner = getReasoner(theType);

			// The reasoner must report exactly the requested type. If the group returns one for a
			// different type, the connection has no reasoning and no error is raised, because the
			// else branch only fires when no reasoner was found.
			if (aReasoner != null && aReasoner.getReasoningType() == theType) {
				// create reasoner connection using created index connection
				aReasonerConnection = aReasoner.openConnection(aIndexConnection);

				// wrap the reasoner connection for XA transactions
				aXaReasonerConnection = mXaReasonerConnectionFactory.create(databaseName, branchTxLog, aReasonerConnection);
			}
			else if (theType != null && theType != ReasoningType.NONE && aReasoner == null) {
				throw new StardogException("The specified database does not support reasoning or does not support the level of reasoning requested");
			}

			Metadata aOptions = getOptions();

			// ICV needs the optional factory; if ICV is enabled but the factory is unbound,
			// opening fails.
			if (aOptions.is(DatabaseOptions.ICV_ENABLED)) {
				if (mXaICVFactory == null) {
					throw new StardogException("ICV is enabled for the specified database but could not be instantiated");
				}

				// reuse the reasoner connection, or open one at the ICV reasoning type
				ReasonerConnection aConn = aReasonerConnection != null ? aReasonerConnection : openReasonerConnection(aIndexConnection, aOptions.get(DatabaseOptions.ICV_REASONING_TYPE));

				aICVExec = mXaICVFactory.create(databaseName,
				                                txManager,
				                                branchTxLog,
				                                aIndexConnection,
				                                aConn,
				                                // the validation runs at prepare, so it reads through the writer, which sees the changes of the transaction
				                                new DefaultQueryFactory(aPlanGenerator, aExecPlanFactory, aIndexConnection.getWriter().getReader(), aConn, null),
				                                aOptions.get(DatabaseOptions.ICV_ACTIVE_GRAPHS),
				                                aOptions.get(DatabaseOptions.ICV_CONSISTENCY_AUTOMATIC));
			}

			// Search joins the connection only when the index, the strategy and the XA factory all
			// exist. The last argument is true exactly when the reindex mode is "sync".
			if (searchIndex != null && indexingStrategy != null && mXaSearchConnectionFactory != null) {
				aSearchConn = searchIndex.openConnection();
				aXaSearchConnection = mXaSearchConnectionFactory.create(databaseName,
				                                                        branchTxLog,
				                                                        aIndexConnection,
				                                                        aSearchConn,
				                                                        getOptions().get(DatabaseOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("sync"));
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Connection successfully opened in {}", (System.currentTimeMillis() - aTime));
			}

			// without an XA reasoner connection, wrap the manager so reasoners are marked dirty after commit or rollback
			TransactionManager aCurrentTxMgr = txManager;

			// With an XA reasoner connection the shared manager is used unchanged; otherwise the
			// wrapper marks the reasoners dirty after each commit or rollback.
			if (aXaReasonerConnection == null) {
				aCurrentTxMgr = new TransactionManagerWrapper(txManager);
			}

			// create XA SAIL manageable connection
			// create SAIL connection using existing/newly created connections
			XaIndexConnection aXaSail = indexConnectionFactory.create(databaseName,
			                                                          branchTxLog,
			                                                          aIndexConnection);

			// Two query factories: the first reads the index connection directly, and the second
			// reads through its writer's reader, like the ICV factory above.
			final DatabaseConnection conn = new ConnectionImpl(
				databaseName,
				aOptions.get(DatabaseOptions.NAMESPACES),
				aXaSail,
				aXaReasonerConnection,
				aXaSearchConnection,
				aICVExec,
				new DefaultQueryFactory(aPlanGenerator, aExecPlanFactory, aIndexConnection, aReasonerConnection, aSearchConn),
				new DefaultQueryFactory(aPlanGenerator, aExecPlanFactory, aIndexConnection.getWriter().getReader(), aReasonerConnection, aSearchConn),
				aCurrentTxMgr);

			// The caller gets the wrapper, and the cache maps it to conn. Because keys are weak,
			// the connection is closed once callers drop the wrapper.
			DatabaseConnectionWrapper aDCW = new DatabaseConnectionWrapper(conn);

			synchronized (connectionCache) {
				connectionCache.put(aDCW, conn);
			}

			return aDCW;
		}
		catch (SearchException e) {
			// Each catch closes whatever index, reasoner and search connections were already
			// opened, then rethrows as a StardogException.
			if (aIndexConnection != null) {
				IndexUtils.closeQuietly(aIndexConnection);
			}
			if (aReasonerConnection != null) {
				aReasonerConnection.close();
			}
			if (aSearchConn != null) {
				closeSearchConnection(aSearchConn);
			}

			throw new StardogException(e);
		}
		catch (IndexException e) {
			if (aIndexConnection != null) {
				IndexUtils.closeQuietly(aIndexConnection);
			}
			if (aReasonerConnection != null) {
				aReasonerConnection.close();
			}
			if (aSearchConn != null) {
				closeSearchConnection(aSearchConn);
			}

			throw new StardogException(e);
		}
		catch (ReasoningException e) {
			if (aIndexConnection != null) {
				IndexUtils.closeQuietly(aIndexConnection);
			}
			if (aReasonerConnection != null) {
				aReasonerConnection.close();
			}
			if (aSearchConn != null) {
				closeSearchConnection(aSearchConn);
			}

			throw new StardogException(e);
		}
		catch (StardogException e) {
			if (aIndexConnection != null) {
				IndexUtils.closeQuietly(aIndexConnection);
			}
			if (aReasonerConnection != null) {
				aReasonerConnection.close();
			}
			if (aSearchConn != null) {
				closeSearchConnection(aSearchConn);
			}

			// Rethrown unchanged, after the same cleanup as the other catches.
			throw e;
		}
	}

	/**
	 * Logs instead of throwing, so the exception that caused the cleanup is the one that
	 * propagates.
	 */
	private void closeSearchConnection(final SearchIndexConnection theConn) {
		try {
			theConn.close();
		}
		catch (SearchException e) {
			LOG.warn("Error occurred while closing a connection to the search index", e);
		}
	}

	/**
	 * Returns null when no reasoner reports exactly theType; getReasoner throws for an unsupported
	 * type other than NONE.
	 */
	private ReasonerConnection openReasonerConnection(IndexConnection theIndexConn, ReasoningType theType)
			throws StardogException, ReasoningException {
		// attempt to open a reasoner connection at the specified level using the given index connection
		Reasoner aReasoner = getReasoner(theType);

		if (aReasoner != null && aReasoner.getReasoningType() == theType) {
			return aReasoner.openConnection(theIndexConn);
		}

		// no reasoner connection
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use only the database name, so two instances with the same name are
		// equal whatever their index.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DatabaseImpl aThat = (DatabaseImpl) o;

		return databaseName.equals(aThat.databaseName);
	}

	@Override
	public int hashCode() {
		return databaseName.hashCode();
	}

	/**
	 * Used only for connections without an XA reasoner connection. It forwards every call and,
	 * after a commit or rollback returns normally, marks the whole reasoner group dirty; if the
	 * delegate throws, markDirty is skipped.
	 */
	private final class TransactionManagerWrapper implements TransactionManager {
		private final TransactionManager delegate;

		private TransactionManagerWrapper(final TransactionManager theDelegate) {
			delegate = theDelegate;
		}

		@Override
		public void begin() throws NotSupportedException, SystemException {
			delegate.begin();
		}

		@Override
		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
			delegate.commit();
			reasonerGroup.markDirty();
		}

		@Override
		public int getStatus() throws SystemException {
			return delegate.getStatus();
		}

		@Override
		public Transaction getTransaction() throws SystemException {
			return delegate.getTransaction();
		}

		@Override
		public void resume(Transaction theTransaction) throws InvalidTransactionException, IllegalStateException, SystemException {
			delegate.resume(theTransaction);
		}

		@Override
		public void rollback() throws IllegalStateException, SecurityException, SystemException {
			delegate.rollback();
			reasonerGroup.markDirty();
		}

		@Override
		public void setRollbackOnly() throws IllegalStateException, SystemException {
			delegate.setRollbackOnly();
		}

		@Override
		public void setTransactionTimeout(int theLength) throws SystemException {
			delegate.setTransactionTimeout(theLength);
		}

		@Override
		public Transaction suspend() throws SystemException {
			return delegate.suspend();
		}
	}

	/**
	 * Wrapper for {@link com.clarkparsia.stardog.DatabaseConnection} implementations that keeps the wrapped
	 * connection tracked in the connection cache. Closing the wrapper removes it from the cache, which closes
	 * the wrapped connection.
	 */
	private final class DatabaseConnectionWrapper implements DatabaseConnection {
		private final DatabaseConnection delegate;

		private DatabaseConnectionWrapper(DatabaseConnection delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean isOpen() {
			touch();
			return delegate.isOpen();
		}

		@Override
		public void add(StatementSource<? extends Exception> s) throws StardogException {
			touch();
			delegate.add(s);
		}

		@Override
		public void begin() throws StardogException {
			touch();
			delegate.begin();
		}

		@Override
		public void clearAll() throws StardogException {
			touch();
			delegate.clearAll();
		}

		@Override
		public void clearContext(Resource g) throws StardogException {
			touch();
			delegate.clearContext(g);
		}

		@Override
		public void close() throws StardogException {
			// Invalidating the wrapper fires the removal listener that closes the real connection,
			// and cleanUp runs pending cache maintenance on this thread.
			connectionCache.invalidate(this);
			connectionCache.cleanUp();
		}

		@Override
		public void commit() throws StardogException {
			touch();
			// Search follow-up runs only after the delegate commit succeeds.
			delegate.commit();

			// Outside "sync" mode, each commit sends SCHEDULE to the search state, and "async"
			// also queues a reindex job. Example: in "async" mode, a commit transitions the state
			// and then calls scheduleReindexJob; a mode that is neither "sync" nor "async" gets
			// the transition only.
			if (!getOptions().get(DatabaseOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("sync")) {
				searchIndexState.transition(SearchIndexStateEvent.SCHEDULE);
				if (getOptions().get(DatabaseOptions.SEARCH_REINDEX_MODE).equalsIgnoreCase("async")) {
					scheduleReindexJob();
				}
			}

		}

		@Override
		public IndexQuery createQuery(String queryString, final String baseURI) throws StardogException {
			touch();
			return delegate.createQuery(queryString, baseURI);
		}

		@Override
		public StardogExplainer getExplainer() throws StardogException {
			touch();
			return delegate.getExplainer();
		}

		@Override
		public String getName() {
			touch();
			return delegate.getName();
		}

		@Override
		public Iterable<Namespace> getNamespaces() throws StardogException {
			return delegate.getNamespaces();
		}

		@Override
		public boolean isConsistent(Collection<URI> namedGraphs) throws StardogException {
			touch();
			return delegate.isConsistent(namedGraphs);
		}

		@Override
		public boolean isReasoning() {
			touch();
			return delegate.isReasoning();
		}

		@Override
		public void performReasoning() throws StardogException {
			touch();
			delegate.performReasoning();
		}

		@Override
		public void reindex(StatementSource<? extends Exception> s) throws StardogException {
			touch();
			delegate.reindex(s);
		}

		@Override
		public void remove(StatementSource<? extends Exception> s) throws StardogException {
			touch();
			delegate.remove(s);
		}

		@Override
		public void rollback() throws StardogException {
			touch();
			delegate.rollback();
		}

		@Override
		public Searchable searchDocuments() throws StardogException {
			touch();
			return delegate.searchDocuments();
		}

		@Override
		public boolean isSearchable() {
			touch();
			return delegate.isSearchable();
		}

		@Override
		public long size() throws StardogException {
			touch();
			return delegate.size();
		}

		// touches the cache entry so the connection does not expire while in use
		private void touch() {
			// A lookup counts as an access for expireAfterAccess and resets the idle timer;
			// identity key comparison finds this exact wrapper.
			connectionCache.getIfPresent(this);
		}
	}
}
