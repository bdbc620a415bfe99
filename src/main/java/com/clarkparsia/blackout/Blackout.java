/*
 * Rewrites queries against a clausified knowledge base by running them through one shared
 * ClauseRewriterPipeline. A query can be a single clause, a clause set or a SelectQuery. Results
 * are kept in two bounded Guava loading caches keyed by the input paired with the options, so a
 * repeated request with an equal key skips the pipeline. The pipeline and the caches share one
 * EmptyTermChecker. The rewrite overloads that take an EmptyPredicateChecker replace its checker
 * and clear both caches before rewriting, because the pipeline consults that checker. Exceptions
 * from the pipeline come back wrapped by the cache and are unwrapped into the declared exceptions.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.common.base.Options;
import com.clarkparsia.common.base.Pair;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public final class Blackout {

	private final Options mOptions;
	private final ClausificationResult mClausificationResult;
	private final EmptyTermChecker mOracle;
	private final ClauseRewriterPipeline mRewriterPipeline;

	/**
	 * The loader copies the query's select variables into a list, keeping their order. It
	 * clausifies the query with that list and rewrites the resulting clause set with the options
	 * in the key. It then wraps the query, the variables and the rewritten clauses in an
	 * OrtizRewritingResult. At most 1000 entries are kept.
	 */
	private final LoadingCache<Pair<SelectQuery, Options>, OrtizRewritingResult> mQueryRewriteCache =
			CacheBuilder.newBuilder().maximumSize(1000).build(
					new CacheLoader<Pair<SelectQuery, Options>, OrtizRewritingResult>() {
						@Override
						public OrtizRewritingResult load(Pair<SelectQuery, Options> theSelectQuery) throws Exception {
							List<com.clarkparsia.pellet.api.term.entity.Variable> vars = Lists.newArrayList(theSelectQuery.first.getSelectVariables());
							return new OrtizRewritingResult(theSelectQuery.first, vars, mRewriterPipeline.rewrite(Sets.newHashSet(BlackoutUtilities.clausify(theSelectQuery.first, vars)), theSelectQuery.second));
						}
					});

	/**
	 * The loader runs the pipeline on the key's clause set with the key's options. Like the query
	 * cache, it is bounded at 1000 entries.
	 */
	private final LoadingCache<Pair<? extends Set<Clause>, Options>, RewritingResult> mClauseRewriteCache =
			CacheBuilder.newBuilder().maximumSize(1000).build(
					new CacheLoader<Pair<? extends Set<Clause>, Options>, RewritingResult>() {
						@Override
						public RewritingResult load(Pair<? extends Set<Clause>, Options> theClauses) throws Exception {
							return new RewritingResult(mRewriterPipeline.rewrite(theClauses.first, theClauses.second));
						}
					});

	/**
	 * Uses the default rewriter options and installs no predicate checker, so only the fixed rules
	 * in EmptyTermChecker decide emptiness.
	 */
	public Blackout(ClausificationResult aClausificationResult) {
		this(aClausificationResult, null, RewriterOptions.DEFAULT);
	}

	public Blackout(ClausificationResult aClausificationResult, EmptyPredicateChecker anOracle) {
		this(aClausificationResult, anOracle, RewriterOptions.DEFAULT);
	}

	public Blackout(ClausificationResult aClausificationResult, Options theOptions) {
		this(aClausificationResult, null, theOptions);
	}

	/**
	 * The EmptyTermChecker is created here and handed to the pipeline by reference. Later calls to
	 * setEmptyPredicateChecker therefore reach the pipeline without rebuilding it. A null oracle
	 * leaves the checker unset.
	 */
	public Blackout(ClausificationResult aClausificationResult, EmptyPredicateChecker anOracle, Options theOptions) {
		this.mClausificationResult = aClausificationResult;
		this.mOracle = new EmptyTermChecker();
		if (anOracle != null)
			this.mOracle.setEmptyPredicateChecker(anOracle);
		mOptions = theOptions;
		mRewriterPipeline = new ClauseRewriterPipeline(mClausificationResult, mOracle);
	}

	public Iterable<Clause> getKBClauses() {
		return mClausificationResult.getClauses();
	}

	public EmptyPredicateChecker getDataSourceOracle() {
		return mOracle.getEmptyPredicateChecker();
	}

	public Options getRewriterOptions() {
		return mOptions;
	}

	public RewritingResult rewrite(Clause theQueryClause) throws IllegalRewritingException {
		// Passing null removes any previously installed predicate checker and clears both caches.
		// The rewrite then relies only on EmptyTermChecker's fixed rules.
		return rewrite(theQueryClause, (EmptyPredicateChecker) null);
	}

	public RewritingResult rewrite(Clause theQueryClause, EmptyPredicateChecker anOracle) throws IllegalRewritingException {
		// The checker is replaced before the caches are cleared and the rewrite runs. This order
		// keeps a result computed under the old checker from being returned.
		mOracle.setEmptyPredicateChecker(anOracle);
		mQueryRewriteCache.invalidateAll();
		mClauseRewriteCache.invalidateAll();
		return rewrite(Sets.newHashSet(theQueryClause));
	}

	/**
	 * Uses the supplied options instead of mOptions. The key wraps the clause in a one-element
	 * set, so this overload shares cache entries with rewrite(Set) for the same clause and
	 * options.
	 */
	public RewritingResult rewrite(Clause theQueryClause, Options theOptions) throws IllegalRewritingException {
		try {
			return mClauseRewriteCache.get(Pair.create(Sets.newHashSet(theQueryClause), theOptions));
		}
		catch (ExecutionException e) {
			// The cache wraps loader exceptions in ExecutionException. An
			// IllegalRewritingException cause is rethrown as is; any other cause is reported as a
			// new IllegalRewritingException carrying the wrapper's message.
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}
	}

	public RewritingResult rewrite(Set<Clause> theClauses) throws IllegalRewritingException {
		try {
			return mClauseRewriteCache.get(Pair.create(theClauses, mOptions));
		}
		catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}
	}

	public OrtizRewritingResult rewrite(SelectQuery query) throws IllegalRewritingException, InvalidQueryException {
		try {
			return mQueryRewriteCache.get(Pair.create(query, mOptions));
		}
		catch (ExecutionException e) {
			// InvalidQueryException is checked first so that callers can tell an invalid query
			// apart from a rewriting failure.
			Throwables.propagateIfInstanceOf(e.getCause(), InvalidQueryException.class);
			Throwables.propagateIfInstanceOf(e.getCause(), IllegalRewritingException.class);
			throw new IllegalRewritingException(e.getMessage());
		}
	}

	public OrtizRewritingResult rewrite(SelectQuery query, EmptyPredicateChecker anOracle) throws IllegalRewritingException, InvalidQueryException {
		mOracle.setEmptyPredicateChecker(anOracle);
		mQueryRewriteCache.invalidateAll();
		mClauseRewriteCache.invalidateAll();
		return rewrite(query);
	}

}
