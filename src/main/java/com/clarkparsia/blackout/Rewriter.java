package com.clarkparsia.blackout;

import com.clarkparsia.common.base.Copyables;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewriter is a combined interface to saturate rule sets, to prune the clause sets (e.g. with the use
 * of data oracles), and to produce and prune the rewritings of a given 
 * query.
 */
final class Rewriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(Rewriter.class);

	/**
	 * RewriterOptions for this rewriter
	 */
	private RewriterOptions options;

	/**
	 * DataOracle for the DataSource
	 */
	private DataOracle dataOracle;

	/**
	 * Set of Clauses from the ontology (axioms)
	 */
	private Set<Clause> clauses;

	/**
	 * Constructor
	 */
	protected Rewriter(final RewriterOptions options_, final DataOracle dataOracle_,
			final Set<Clause> clauses_) {
		options = options_;
		dataOracle = dataOracle_;
		clauses = clauses_;
	}

	/**
	 * Produces a saturated version of the ontology
	 * 
	 * @return saturated clause set 
	 */
	protected Set<Clause> getSaturatedKBClauses() {
		Set<Clause> result = Saturator.saturate(clauses, new SelectionFunctionSaturate(), dataOracle,
				options.MAX_FOR_EMPTY_JOIN_CHECKS);
		return result;
	}

	/**
	 * Produces the rewriting of the given queries
	 * 
	 * @param pQueries
	 *            the queries
	 * @return set of Clauses representing the rewriting
	 * @throws IllegalRewritingException thrown when no query is given
	 */
	protected Set<Clause> rewrite(final Set<Clause> pQueries)
			throws IllegalRewritingException {

		// An empty query set is rejected before the empty-ontology shortcut, so it fails even when
		// there are no clauses.
		if (pQueries.isEmpty()) {
			String message = "No query was provided.";
			LOGGER.warn(message);
			throw new IllegalRewritingException(message);
		}
		
		if (clauses.isEmpty()) {
			// With no ontology clauses, the queries are returned as given, and none of the
			// pruning, saturation, unfolding or condensation options apply.
			return pQueries;
		}
		Set<Clause> result = Copyables.copy(clauses);
		result.addAll(pQueries);
		Set<FunctionalTerm> selected = new HashSet<FunctionalTerm>();

		// do some pruning on the loaded KB clauses before doing anything else
		result = Optimizer.pruneWithDependencyGraph(TermFactory.queryHead(), result);
		result = Optimizer.pruneEmptyEDBs(result, dataOracle, options.MAX_FOR_EMPTY_JOIN_CHECKS);

		// do the saturation
		if (options.SATURATE) {
			result = Saturator.saturate(result, new SelectionFunctionSaturate(), dataOracle, options.MAX_FOR_EMPTY_JOIN_CHECKS);
		}

		// do the greedy unfolding steps for the given query(s)
		if (options.UNFOLD) {
			result = Saturator.unfoldGreedily(result, dataOracle, options.MAX_FOR_EMPTY_JOIN_CHECKS);
		}

		// finally, condense the clauses and remove subsumed queries
		if (options.CONDENSATE) {
			// Clauses are condensed first, so the subsumption check compares the condensed forms.
			result = Optimizer.querySubsumptionCheck(Optimizer.condensate(result));
		}

		return result;
	}
}
