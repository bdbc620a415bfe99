/*
 * Keeps one shared reasoning state for a database and hands it to the connections it opens. The
 * first connection that finds the state missing or dirty computes it under the write lock.
 * Computing it extracts the schema, classifies and clausifies it in parallel on the shared
 * executor, finds empty predicates and non-individuals, and can check consistency. Consistency
 * checks and explanations both rewrite query clauses, evaluate the rewritings against the index
 * and build proofs from the bindings. Proofs can then be merged and tagged with the named graphs
 * that hold their asserted statements. An optional equality index is created at construction,
 * refreshed whenever a new state is stored, and released on close.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.blackout.OWLProfile;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.RewriterOptions;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.stardog.ContextSets;
import com.selrobex.stardog.StardogExecutor;
import com.selrobex.stardog.StardogLicenseException;
import com.selrobex.stardog.db.DatabaseOptions;
import com.selrobex.stardog.db.index.ConnectableIndex;
import com.selrobex.stardog.index.EqualityReasoningLevel;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexLimit;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.disk.rocks.RocksIndexReader;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.query.DefaultQueryFactory;
import com.selrobex.stardog.query.QueryFactory;
import com.selrobex.stardog.reasoning.MutableProof;
import com.selrobex.stardog.reasoning.Proof;
import com.selrobex.stardog.reasoning.ProofType;
import com.selrobex.stardog.reasoning.ProofWriter;
import com.selrobex.stardog.reasoning.Proofs;
import com.selrobex.stardog.reasoning.Reasoner;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.selrobex.stardog.reasoning.ReasonerExplainerOptions;
import com.selrobex.stardog.reasoning.ReasoningException;
import com.selrobex.stardog.reasoning.ReasoningLimit;
import com.selrobex.stardog.reasoning.ReasoningOptions;
import com.selrobex.stardog.reasoning.ReasoningUtils;
import com.selrobex.stardog.reasoning.StardogExplainer;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.selrobex.stardog.reasoning.equality.EqualityIndex;
import com.selrobex.stardog.reasoning.equality.EqualityIndexConnection;
import com.selrobex.stardog.reasoning.equality.RocksEqualityIndex;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Provider;
import com.stardog.stark.Axiom;
import com.stardog.stark.IRI;
import com.stardog.stark.Namespace;
import com.stardog.stark.Statement;
import com.stardog.stark.Value;
import com.stardog.stark.query.SelectQueryResult;
import com.stardog.stark.vocabs.RDF;
import com.stardog.starrocks.NativeStorageKernel;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlackoutReasoner implements Reasoner {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasoner.class);

	/**
	 * Holds the current state, or null until the first computation when no state is passed in, and
	 * again after close.
	 */
	private final AtomicReference<BlackoutReasonerState> mState;

	private final NativeStorageKernel mNativeStorageKernel;

	/**
	 * Volatile so that markDirty can be called without the lock; canReuseState reads it before
	 * taking any lock.
	 */
	private volatile boolean mDirty = true;

	/**
	 * Built with Guava's MapMaker using weak keys, so keys are compared by identity. Each
	 * connection is stored as both key and value, so the map serves as a set of open connections
	 * for close() to shut.
	 */
	private final Map<BlackoutConnection, BlackoutConnection> mOpenConnections = new MapMaker().weakKeys().makeMap();

	/**
	 * Readers take the read lock while reading the state, and state swaps take the write lock. The
	 * lock is reentrant, so the thread holding the write lock in getState can also take the read
	 * lock in computeState and the write lock again in setState.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	private final Supplier<Metadata> mDbOptions;

	/**
	 * Null when equality reasoning is off or the index could not be read. setState replaces it, so
	 * it is not final.
	 */
	private EqualityIndex mEqualityIndex;

	/**
	 * Never null, because the constructor substitutes ReasoningLimit.UNLIMITED for a null limit.
	 */
	private final ReasoningLimit mLimit;

	public BlackoutReasoner(final File theDir,
	                        final Supplier<Metadata> theOptions,
	                        final ReasoningLimit theLimit,
	                        final MetricRegistry theMetricRegistry,
	                        final NativeStorageKernel theNativeStorageKernel,
	                        final Provider<TransactionOracle> theTxnOracleProvider,
	                        final RocksIndexReader theRocksIndexReader,
	                        final IndexLimit theIndexLimit) {
		// Passes a null state, so the reasoner starts dirty and the first connection triggers a
		// full computation.
		this(theOptions, createEqualityIndex(theDir,
		                                     theOptions,
		                                     theMetricRegistry,
		                                     theNativeStorageKernel,
		                                     theTxnOracleProvider,
		                                     theRocksIndexReader,
		                                     theIndexLimit),
		     null,
		     theLimit,
		     theNativeStorageKernel);
	}

	public BlackoutReasoner(final Supplier<Metadata> theOptions,
	                        final EqualityIndex theEqualityIndex,
	                        final BlackoutReasonerState theState,
	                        final ReasoningLimit theLimit,
	                        final NativeStorageKernel theNativeStorageKernel) {
		mDbOptions = theOptions;
		mEqualityIndex = theEqualityIndex;
		mLimit = theLimit == null ? ReasoningLimit.UNLIMITED : theLimit;
		// A reasoner given a ready state starts clean and reuses that state until markDirty is
		// called.
		mDirty = (theState == null);
		mState = new AtomicReference<BlackoutReasonerState>(theState);
		mNativeStorageKernel = theNativeStorageKernel;
	}

	/**
	 * Returns null in two cases: when EQUALITY_REASONING is OFF, and when any exception occurs
	 * while reading the index. The exception is logged, so construction of the reasoner still
	 * succeeds without equality support.
	 */
	private static EqualityIndex createEqualityIndex(final File theDir,
	                                                 final Supplier<Metadata> theOptions,
	                                                 final MetricRegistry theMetricRegistry,
	                                                 final NativeStorageKernel theNativeStorageKernel,
	                                                 final Provider<TransactionOracle> theTxnOracleProvider,
	                                                 final RocksIndexReader theRocksIndexReader,
	                                                 final IndexLimit theIndexLimit) {
		EqualityIndex aEqIndex = null;
		try {
			final Metadata aMetadata = theOptions.get();
			final boolean aEqEnabled = aMetadata.get(ReasoningOptions.EQUALITY_REASONING) != EqualityReasoningLevel.OFF;
			if (aEqEnabled) {
				// acquire() is balanced by the release() calls in close and in setState, which
				// drop this reference when the index is replaced.
				aEqIndex = new RocksEqualityIndex(theDir,
				                                  aMetadata,
				                                  theMetricRegistry,
				                                  theNativeStorageKernel,
				                                  theTxnOracleProvider,
				                                  theRocksIndexReader.read(theDir, theIndexLimit))
				                                  .acquire();
			}
		}
		catch (Exception e) {
			LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
		}
		return aEqIndex;
	}

	/**
	 * Shuts every connection still registered, releases the equality index and clears the state.
	 * Any later call that reads the state sees null.
	 */
	@Override
	public void close() {
		mOpenConnections.values().forEach(BlackoutConnection::close);
		mOpenConnections.clear();
		if (mEqualityIndex != null) {
			mEqualityIndex.release();
		}
		mState.set(null);
	}

	/**
	 * Asks for a state without requiring consistency, so opening a connection never forces a
	 * consistency check unless CONSISTENCY_AUTOMATIC is set. It may still trigger a full schema
	 * computation if the reasoner is dirty.
	 */
	@Override
	public ReasonerConnection openConnection(final IndexConnection theConn) throws ReasoningException {
		final Iterable<Namespace> aNamespaces = getOptions().get(DatabaseOptions.NAMESPACES);

		final BlackoutConnection aConn = new BlackoutConnection(this, theConn, getState(theConn, false), aNamespaces);
		mOpenConnections.put(aConn, aConn);
		return aConn;
	}

	/**
	 * Called back by a connection when it closes, so that close() of the reasoner does not close
	 * it a second time.
	 */
	void close(final BlackoutConnection theConn) {
		try {
			mLock.readLock().lock();
			mOpenConnections.remove(theConn);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isConsistent() {
		try {
			mLock.readLock().lock();
			return mState.get().getConsistency().asBoolean();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Unlike isConsistent, returns the full result, which can also be unknown or carry the proof
	 * of an inconsistency.
	 */
	public ConsistencyResult getConsistency() {
		try {
			mLock.readLock().lock();
			return mState.get().getConsistency();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public void markDirty() {
		mDirty = true;
	}

	/**
	 * Stores a freshly computed state under the write lock. The equality index is refreshed only
	 * when a previous state exists or the database options changed since the index was built, so
	 * the very first state skips the refresh when the options are unchanged.
	 */
	void setState(final BlackoutReasonerState theState, final IndexConnection theConnection) {
		try {
			mLock.writeLock().lock();

			if (mEqualityIndex != null &&
			    (mState.get() != null || mEqualityIndex.isOptionsUpdated(mDbOptions.get()))) {
				try {
					final EqualityIndex aOldEqIndex = mEqualityIndex;
					// The callback wraps the updated index in a new BlackoutReasoner that shares
					// this reasoner's options, limit and kernel and carries the new state.
					mEqualityIndex = aOldEqIndex.update(theConnection,
					                                    theIndex -> new BlackoutReasoner(mDbOptions,
					                                                                     theIndex,
					                                                                     theState,
					                                                                     mLimit,
					                                                                     mNativeStorageKernel));
					// The old index is released only after the update succeeds. On failure the old
					// index stays in place, the warning is logged, and the new state is still
					// stored below.
					aOldEqIndex.release();
				}
				catch (Exception e) {
					LOGGER.warn("Cannot update equality index", e);
				}
			}
			mState.set(theState);
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * A state can be reused only when it is not dirty and it exists. When consistency is
	 * requested, its consistency must also be known. For example, a state computed for
	 * openConnection with an unknown consistency is rebuilt once a caller needs consistency.
	 */
	private boolean canReuseState(final boolean theConsistency) {
		return !mDirty
		       && mState.get() != null
		       && (!theConsistency || mState.get().getConsistency().isKnown());
	}

	/**
	 * Uses double-checked locking. A cheap check without the lock is followed by a second check
	 * under the write lock, so only one thread computes while concurrent callers wait and then
	 * reuse its result.
	 */
	private Pair<BlackoutReasonerState, Blackout> getState(final IndexConnection theConn, final boolean theConsistency) throws ReasoningException {
		if (!canReuseState(theConsistency)) {
			mLock.writeLock().lock();
			try {
				if (!canReuseState(theConsistency)) {
					// The dirty flag is cleared before computing, so a markDirty during the
					// computation is kept and forces another computation.
					mDirty = false;
					Pair<BlackoutReasonerState, Blackout> aState;
					try {
						aState = computeState(theConn, theConsistency);
					}
					catch (Throwable e) {
						// Restores the flag so that the next caller retries the computation
						// instead of reusing the old state.
						mDirty = true;
						throw e;
					}
					// Runs while the write lock is still held; the lock is reentrant, so setState
					// can take it again.
					setState(aState.first, theConn);
					return aState;
				}
			}
			finally {
				mLock.writeLock().unlock();
			}
		}
		// On the reuse path each caller receives a new Blackout built from the stored
		// clausification and empty-predicate checker, not a shared instance.
		try {
			mLock.readLock().lock();
			return Pair.create(mState.get(), createBlackout(mState.get()));
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Returns the new state and its Blackout, but does not store them; the caller stores them via
	 * setState. The Blackout is null when reasoning is NONE or DL. Checked exceptions other than
	 * ReasoningException are wrapped in a ReasoningException.
	 */
	Pair<BlackoutReasonerState, Blackout> computeState(final IndexConnection theConnection, boolean theConsistency) throws ReasoningException {
		LOGGER.debug("Performing Blackout Reasoning");
		final Timer t = new Timer();
		t.start();

		final ExecutorService aExecutor = StardogExecutor.get();

		final Metadata aDbOptions = mDbOptions.get();

		// Automatic consistency checking turns a request that did not ask for consistency into one
		// that does.
		theConsistency |= aDbOptions.is(ReasoningOptions.CONSISTENCY_AUTOMATIC);

		// Records whether the caller already had a transaction, so that the finally block rolls
		// back only a transaction this method began.
		boolean inTxn = theConnection.isInTransaction();

		try {
			mLock.readLock().lock();
			final ReasoningType aReasoningType = aDbOptions.get(ReasoningOptions.REASONING_TYPE);
			// With reasoning disabled, returns an empty knowledge base and clausification that are
			// marked consistent, without reading the index.
			if (aReasoningType == ReasoningType.NONE) {
				final TableauKB aKb = (TableauKB) TableauKnowledgeBaseFactory.getInstance().create();
				final ClausificationResult aEmptyClausification = ClausificationResult.builder(aKb).build();
				return Pair.create(new BlackoutReasonerState(Consistency.consistent(),
				                                             aKb,
				                                             aEmptyClausification,
				                                             null,
				                                             CarrotUtil.EMPTY_LONG_SET,
				                                             HashBiMap.create()),
				                   null);
			}

			if (!inTxn) {
				theConnection.begin();
			}

			try (final IndexReader aReader = theConnection.getReader()) {

				// The builtin vocabulary maps index ids to IRIs and is shared by the schema
				// extraction, the non-individual computation and the stored state.
				final BiMap<Long, IRI> aBuiltinVocabulary = BlackoutReasonerUtils.computeVocabulary(aReader.getMappings());

				t.restart();
				TableauKB aKb = BlackoutReasonerUtils.extractTBox(aReader, aDbOptions, aBuiltinVocabulary);

				LOGGER.debug("Extracted {} schema axioms with expressivity {} in {}",
				             aKb.getAxioms().size(),
				             aKb.getExpressivity(),
				             DurationFormat.LONG.format(t.getElapsed()));

				// The flag is copied into the knowledge base options because ClassificationTask
				// reads it from there to decide whether to classify.
				final boolean eagerClassify = mDbOptions.get().is(ReasoningOptions.EAGER_CLASSIFY);

				aKb.getOptions().set(PelletReasoningOptions.EAGER_CLASSIFY, eagerClassify);

				// Only TBox axioms count against the limit. The check runs before any
				// classification or clausification work is submitted.
				if (mLimit.getSchemaSizeLimit() < aKb.getTBox().getAxioms().size()) {
					throw new StardogLicenseException("Number of axioms exceeds the limit allowed by the license: " + mLimit.getSchemaSizeLimit());
				}

				// The DL path uses the tableau knowledge base alone. It produces an empty
				// clausification and a null Blackout, and reads the instance data only when
				// consistency is needed.
				final boolean usePellet = aReasoningType == ReasoningType.DL;
					if (usePellet) {
						t.restart();
						final ClausificationResult aEmptyClausification = ClausificationResult.builder(aKb).build();
						ConsistencyResult aConsistency = Consistency.unknown();
						KnowledgeBase aABox = null;
						if (theConsistency) {
							aABox = BlackoutReasonerUtils.extractABox(aReader, aKb, -2L);
							aConsistency = Consistency.forPellet(aABox);
						}

						LOGGER.debug("Extracted {} instance axioms in {}", aKb.getAxioms().size(), DurationFormat.LONG.format(t.getElapsed()));

						return Pair.create(new BlackoutReasonerState(aConsistency, aKb, aABox, aEmptyClausification,
						                                             null, CarrotUtil.EMPTY_LONG_SET, aBuiltinVocabulary),
						                   null);

					}

				// Classification and clausification run in parallel on the shared executor while
				// this thread computes empty predicates and non-individuals below.
				Future<TableauKB> aKbFuture;
				Future<ClausificationResult> aClausificationFuture;

				// reuse the previous schema results when the axioms have not changed
				BlackoutReasonerState aPrevState = mState.get();
				// The comparison is on the full axiom collections, so any change to the schema,
				// even a single axiom, causes reclassification and reclausification.
				if (aPrevState != null && aKb.getAxioms().equals(aPrevState.getKb().getAxioms())) {
					aKb = (TableauKB) aPrevState.getKb();
					aKbFuture = Futures.immediateFuture(aKb);
					aClausificationFuture = Futures.immediateFuture(aPrevState.getClausificationResult());
				}
				else {
					// Both tasks receive the same knowledge base. If classification fails, its
					// future yields an RDFS-filtered copy, so the stored knowledge base can differ
					// from the one that was clausified.
					aKbFuture = aExecutor.submit(new ClassificationTask(aKb));
					aClausificationFuture = aExecutor.submit(new ClausificationTask(aKb));
				}

				t.restart();
				final StardogEmptyPredicateChecker aOracle = new StardogEmptyPredicateChecker(aReader, aKb);
				LOGGER.debug("Computed {} empty predicates in {}", aOracle.getEmptyPredicatesCount(), DurationFormat.LONG.format(t.getElapsed()));

				t.restart();
				final LongSet aNonIndividuals = BlackoutReasonerUtils.computeNonIndividuals(aKb, aReader, aDbOptions, aBuiltinVocabulary);
				LOGGER.debug("Computed {} non-individuals in {}", aNonIndividuals.size(), DurationFormat.LONG.format(t.getElapsed()));

				// waits for the clausification to finish
				final Blackout aBlackout = new Blackout(aClausificationFuture.get(), aOracle);

				t.restart();
				// Consistency is checked by running the clausification's consistency queries over
				// all contexts with the new Blackout. Otherwise it stays unknown, and
				// canReuseState will force a recomputation if a later caller needs it.
				final ConsistencyResult aConsistencyResult = !theConsistency
				                                             ? Consistency.unknown()
				                                             : checkConsistency(theConnection, aClausificationFuture.get().getConsistencyQueries(), ContextSets.ALL, aBlackout);

				LOGGER.debug("Checked consistency in {}", DurationFormat.LONG.format(t.getElapsed()));

				// Blocks until classification has finished, if it has not already.
				BlackoutReasonerState aState = new BlackoutReasonerState(aConsistencyResult,
				                                                         aKbFuture.get(),
				                                                         aClausificationFuture.get(),
				                                                         aOracle,
				                                                         aNonIndividuals,
				                                                         aBuiltinVocabulary);

				t.stop();
				LOGGER.debug("TBox Reasoning: {}", DurationFormat.LONG.format(t.getTotal()));
				return Pair.create(aState, aBlackout);
			}
		}
		catch (Exception ex) {
			LOGGER.error("Cannot initialize reasoner", ex);
			// Rethrows a ReasoningException or an unchecked exception unchanged, so only other
			// checked exceptions reach the wrapping below.
			Throwables.propagateIfPossible(ex, ReasoningException.class);
			throw new ReasoningException(ex);
		}
		finally {
			mLock.readLock().unlock();

			// Rolls back because the transaction begun above was only used for reading.
			if (!inTxn) {
				try {
					theConnection.rollback();
				}
				catch (IndexException theE) {
					throw new RuntimeException(theE);
				}
			}
		}
	}

	/**
	 * Builds a new Blackout from the state's stored clausification and empty-predicate checker.
	 */
	private Blackout createBlackout(final BlackoutReasonerState theState) {
		try {
			mLock.readLock().lock();
			return new Blackout(theState.getClausificationResult(),
			                    theState.getEmptyPredicateChecker());
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Sets the count limit to 1, so the search stops at the first proof. No proof means
	 * consistent; otherwise that first proof explains the inconsistency.
	 */
	ConsistencyResult checkConsistency(final IndexConnection theConn,
	                                   final Collection<Clause> theConsistencyQueries,
	                                   final Collection<IRI> theActiveGraphs,
	                                   final Blackout aBlackout) {

		LOGGER.debug("Blackout consistency check");

		final Options aOptions = Options.create().set(ReasonerExplainerOptions.COUNT_LIMIT, 1)
		                                .set(ReasonerExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);
		final List<Proof> aProofs = explain(theConsistencyQueries, theConn, aOptions, aBlackout, true);
		return aProofs.isEmpty() ? Consistency.consistent() : Consistency.forProof(aProofs.get(0));
	}

	/**
	 * Explains a single inferred clause. Failures are logged and yield whatever proofs were found,
	 * never an exception.
	 */
	List<Proof> explainInference(final Clause theInference,
	                             final IndexConnection theConn, final Options theOptions, final Blackout aBlackout) {
		return explain(ImmutableList.of(theInference), theConn, theOptions, aBlackout, false);
	}

	/**
	 * Uses the consistency queries of the currently stored state, so it requires that a state
	 * exists.
	 */
	List<Proof> explainInconsistency(final IndexConnection theConn, final Options theOptions, final Blackout aBlackout) {
		return explain(mState.get().getClausificationResult().getConsistencyQueries(), theConn, theOptions,
				aBlackout, true);
	}

	/**
	 * For each query clause, obtains the rewritings, evaluates each rewriting against the active
	 * graphs, and turns every binding into a proof. It stops early at the count limit or the time
	 * limit. When the flag marks an inconsistency search, each proof is tied to the violated
	 * constraint, and an evaluation failure is rethrown instead of returning partial results.
	 */
	private List<Proof> explain(final Collection<Clause> aQueryClauses, final IndexConnection theConn,
		final Options theOptions, final Blackout aBlackout, final boolean theInconsistency) {

		final QueryFactory aQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConn, BlackoutReasonerUtils.getNamespaces(mDbOptions.get())));

		Collection<IRI> aGraphs = theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS);
		Set<IRI> aActiveGraphs;

		// Evaluation needs a Set, so any other collection is copied; a Set that is passed in is
		// used as is.
		if (aGraphs instanceof Set) {
			aActiveGraphs = (Set<IRI>) aGraphs;
		}
		else {
			aActiveGraphs = Sets.newHashSet(aGraphs);
		}

		final int aCountLimit = theOptions.get(ReasonerExplainerOptions.COUNT_LIMIT);
		final long aTimeLimit = theOptions.get(ReasonerExplainerOptions.TIME_LIMIT_MS);
		List<MutableProof> aProofs = Lists.newArrayList();
		boolean startTx = !theConn.isInTransaction();
		try {
			if (startTx) {
				theConn.begin();
			}
			final Stopwatch aWatch = Stopwatch.createStarted();
			// The label lets either limit stop all remaining clauses and rewritings at once, not
			// just the inner loop.
			queries: for (Clause queryClause : aQueryClauses) {
				LOGGER.debug("Query clause: {}", queryClause);
				Axiom aConstraint = null;
				// The constraint defaults to the generic inconsistency axiom. When the clause
				// carries an original schema axiom, it is replaced by that axiom converted to an
				// expression, so the proof names the violated axiom.
				if (theInconsistency) {
					aConstraint = StardogExplainer.INCONSISTENCY;
					if (queryClause instanceof ObjectClause) {
						final Object aObj = ((ObjectClause) queryClause).original();
						if (aObj instanceof com.clarkparsia.pellet.api.term.axiom.Axiom) {
							aConstraint = ReasoningUtils.convertToExpression((com.clarkparsia.pellet.api.term.axiom.Axiom) aObj);
						}
					}
				}

				// Turning off the redundant-atoms optimization keeps every atom of the rewriting.
				// Rewritings that need helper definitions get them in additionalClauses, which
				// both evaluation and proof generation receive.
				final RewritingResult rewriting = aBlackout.rewrite(queryClause, Options.of(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION, false));
				final Set<Clause> additionalClauses = Sets.newHashSet(rewriting.getAdditionalClauses());
				final Set<Clause> ucq = rewriting.getUCQ();

				LOGGER.debug("Query rewritings: {}", additionalClauses);

				for (Clause clause : ucq) {
					// The time is checked only before each rewriting starts, so the evaluation of
					// a single rewriting can run past the limit.
					if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
						LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
						break queries;
					}
					LOGGER.debug("Query rewriting: {}", clause);
					try (final SolutionIterator<?> results = BlackoutEvalUtils.executeQueryClause(clause, aActiveGraphs, theConn, additionalClauses)) {
						while (results.hasNext()) {
							final Solution aBindingSet = results.next();
							LOGGER.debug("Binding: {}", aBindingSet);
							final MutableProof p = ProofGenerator.generateProof(clause, aBindingSet, aConstraint, additionalClauses, theConn);
							aProofs.add(p);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(p));
							}
							// Checked after each proof is added. With COUNT_LIMIT 1, as in
							// checkConsistency, the first binding ends the search.
							if (aProofs.size() >= aCountLimit) {
								LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
								break queries;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Rolls back only a transaction this method began; a caller's transaction is left to
			// the caller.
			if (startTx) {
				IndexUtils.rollbackAndRethrow(theConn);
			}
			LOGGER.warn("Error computing proofs for explanation", e);
			// A failed inconsistency search is rethrown, whereas a failed inference explanation
			// returns the proofs collected before the failure.
			if (theInconsistency) {
				throw new RuntimeException(e);
			}
		}

		// Merging runs after the search, so it works on however many proofs the limits allowed.
		if (theOptions.is(ReasonerExplainerOptions.MERGE_EXPLANATIONS)) {
			aProofs = Proofs.merge(aProofs);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Merged proofs:");
				int i = 0;
				for (Proof aProof : aProofs) {
					LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
				}
			}
		}

		if (theOptions.is(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS)) {
			final TurtleValueWriter aWriter = new TurtleValueWriter(ImmutableList.of());
			for (MutableProof aProof : aProofs) {
				computeNamedGraphs(aProof, aQueryFactory, aWriter);
			}
		}

		// The transaction begun here stays open for the named graph queries and ends now, unless
		// the catch above already rolled it back.
		if (startTx && theConn.isInTransaction()) {
			IndexUtils.rollbackAndRethrow(theConn);
		}

		// The raw cast only widens the element type, because each MutableProof is also a Proof.
		return (List<Proof>) (List) aProofs;
	}

	/**
	 * Walks the proof tree depth first, including alternates. Only asserted proofs with at least
	 * one statement are queried for their named graphs. An exception is logged and ends the walk
	 * at that node, so the remaining children of that node are skipped, while errors in a child's
	 * subtree are caught inside the child's own call.
	 */
	private static void computeNamedGraphs(final MutableProof theProof, final QueryFactory theQueryFactory,
	                                       final TurtleValueWriter theWriter) {
		try {
			if (theProof.getType() == ProofType.ASSERTED && theProof.getExpression().iterator().hasNext()) {
				final String aQueryStr = computeNamedGraphQuery(theProof.getExpression(), theWriter);
				try (SelectQueryResult aResults = theQueryFactory.select(aQueryStr, "tag:stardog:api:").execute()) {
					while (aResults.hasNext()) {
						Value aGraph = aResults.next().value("g").orElse(null);

						theProof.addNamedGraph((IRI) aGraph);
					}
				}
			}
			for (MutableProof aChild : theProof.getMutableChildren()) {
				computeNamedGraphs(aChild, theQueryFactory, theWriter);
			}
			if (theProof.hasAlternate()) {
				computeNamedGraphs(theProof.getAlternate(), theQueryFactory, theWriter);
			}
		}
		catch (Exception e) {
			LOGGER.warn("Cannot compute named graphs for explanation", e);
		}
	}

	Metadata getOptions() {
		return mDbOptions.get();
	}

	/**
	 * Turns a proof's statements into one query for the graphs that contain all of them. rdf:first
	 * and rdf:rest statements are folded into value lists keyed by list node. Every other
	 * statement becomes a triple pattern, and each list node used by such a statement becomes a
	 * membership pattern on its values.
	 */
	private static String computeNamedGraphQuery(final Iterable<Statement> theStmts, final TurtleValueWriter theWriter) {
		List<Statement> filtered = Lists.newArrayList();
		Set<Value> notFiltered = Sets.newHashSet();
		Map<Value, List<Value>> lists = Maps.newHashMap();
		for (Statement stmt : theStmts) {
			// A rest link makes the subject and object nodes share one list object. For example,
			// with l1 first a, l1 rest l2, l2 first b and l2 rest nil in that order, l2 gets l1's
			// list, b is added to it, and both keys end up mapping to the same list holding a and
			// b.
			if (stmt.predicate().equals(RDF.REST)) {
				List<Value> olist = lists.get(stmt.object());
				// A link to rdf:nil adds no values. It only makes sure the subject has a list,
				// which may stay empty and then produces no pattern.
				if (stmt.object().equals(RDF.NIL)) {
					List<Value> slist = lists.get(stmt.subject());
					if (slist == null) {
						lists.put(stmt.subject(), Lists.newArrayList());
					}
					continue;
				}
				List<Value> slist = lists.get(stmt.subject());
				if (olist != null) {
					if (slist != null) {
						olist.addAll(slist);
						lists.put(stmt.subject(), olist);
					}
					else {
						lists.put(stmt.subject(), olist);
					}
				}
				else {
					if (slist != null) {
						lists.put(stmt.object(), slist);
					}
					else {
						olist = Lists.newArrayList();
						lists.put(stmt.subject(), olist);
						lists.put(stmt.object(), olist);
					}
				}
			}
			else if (stmt.predicate().equals(RDF.FIRST)) {
				List<Value> list = lists.get(stmt.subject());
				if (list == null) {
					list = Lists.newArrayList();
					lists.put(stmt.subject(), list);
				}
				list.add(stmt.object());
			}
			else {
				notFiltered.add(stmt.subject());
				notFiltered.add(stmt.object());
				filtered.add(stmt);
			}
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("PREFIX rdf: <").append("http://www.w3.org/1999/02/22-rdf-syntax-ns#").append(">\n");
		sb.append("SELECT DISTINCT ?g WHERE {\n");
		sb.append("GRAPH ?g {\n");
		for (Statement aStmt : filtered) {
			sb.append(theWriter.write(aStmt.subject())).append(" ");
			sb.append(theWriter.write(aStmt.predicate())).append(" ");
			sb.append(theWriter.write(aStmt.object())).append(".\n");
		}
		for (Map.Entry<Value, List<Value>> e : lists.entrySet()) {
			Value head = e.getKey();
			List<Value> list = e.getValue();
			if (notFiltered.contains(head) && !list.isEmpty()) {
				// we only need to add result statements, first triples are only used to compute rest
				// value of others
				sb.append(theWriter.write(e.getKey())).append(" rdf:rest*/rdf:first ");
				boolean first = true;
				for (Value val : e.getValue()) {
					if (first) {
						first = false;
					}
					else {
						sb.append(" , ");
					}
					sb.append(theWriter.write(val));
				}
				sb.append(" .\n");
			}
		}
		sb.append("}\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Throws when the index was never created, either because equality reasoning was off or
	 * because reading it failed in createEqualityIndex.
	 */
	public EqualityIndexConnection openEqualityIndexConnection() {
		if (mEqualityIndex == null) {
			throw new UnsupportedOperationException("sameAs reasoning is not enabled");
		}
		return mEqualityIndex.openConnection();
	}

	public boolean hasEqualityIndex() {
		return mEqualityIndex != null;
	}

	/**
	 * Reads the state without the lock, so a concurrent setState may swap in a new knowledge base
	 * between calls.
	 */
	@Override
	public KnowledgeBase getSchema() {
		return mState.get().getKb();
	}

	/**
	 * An inner class because it reads the database options of the enclosing reasoner.
	 */
	private class ClassificationTask implements Callable<TableauKB> {
		private final TableauKB aKb;

		private ClassificationTask(TableauKB theKB) {
			aKb = theKB;
		}

		@Override
		public TableauKB call() throws Exception {
			// One timeout from the options bounds each of the consistency, classification and
			// realization timers.
			final long timeoutInMs = mDbOptions.get().get(ReasoningOptions.SCHEMA_REASONING_TIMEOUT).getMillis();

			aKb.getTimer(ReasoningTask.CONSISTENCY).setTimeout(timeoutInMs);
			aKb.getTimer(ReasoningTask.CLASSIFICATION).setTimeout(timeoutInMs);
			aKb.getTimer(ReasoningTask.REALIZATION).setTimeout(timeoutInMs);

			try {
				// Without eager classification the knowledge base is returned unclassified.
				if (aKb.getOptions().is(PelletReasoningOptions.EAGER_CLASSIFY)) {
					long t = System.currentTimeMillis();
					aKb.perform(ReasoningTask.CLASSIFICATION);
					LOGGER.debug("Classified {} classes in {}", aKb.getClasses().size(), DurationFormat.LONG.format(System.currentTimeMillis() - t));
				}
				return aKb;
			}
			catch (Exception ex1) {
				// The timeout message is chosen only when the exception message contains the text
				// "timeout"; any other failure gets the generic message.
				final String aCause = (ex1.getMessage() != null && ex1.getMessage().contains("timeout")) ? String.format("Timeout classifying schema after %s seconds", Durations.readable(timeoutInMs))
				                                                                                          : "Error classifying schema";
				LOGGER.warn(aCause + ", falling back to RDFS reasoning", ex1);
				// try RDFS
				TableauKB aRDFS = (TableauKB) BlackoutUtilities.filter(aKb, OWLProfile.RDFS);
				return aRDFS;
			}
		}
	}

	/**
	 * The clause set built here becomes the ClausificationResult that computeState reuses for
	 * unchanged schemas and passes to every Blackout.
	 */
	private static class ClausificationTask implements Callable<ClausificationResult> {
		private final KnowledgeBase mKB;

		private ClausificationTask(KnowledgeBase theKB) {
			mKB = theKB;
		}

		@Override
		public ClausificationResult call() throws Exception {
			long t = System.currentTimeMillis();
			// The clausification gets the same shared executor that runs this task, so it can
			// spread its own work across it.
			ClausificationResult aClausificationResult = BlackoutUtilities.clausify(mKB, StardogExecutor.get());
			LOGGER.debug("Computed {} clauses in {}", aClausificationResult.size(), DurationFormat.LONG.format(System.currentTimeMillis()-t));
			return aClausificationResult;
		}
	}
}
