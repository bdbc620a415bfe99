package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.common.base.Options;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implements a basic saturation algorithm operating on Clause objects.
 *
 * The saturation algorithm is an adaptation of the <tt>Given Clause Algorithm</tt>, driven by a configurable
 * <tt>selection function</tt> that selects the atoms of a clause involved in resolution.
 *
 * The optimizations employed (apart from those in the selection function) are:
 * <ul>
 *   <li>Subsumption: clauses subsumed by an active clause are not processed further.</li>
 *   <li>Deletion: tautologies and duplicates are discarded.</li>
 *   <li>Optionally, pruning redundant atoms of the generated clauses.</li>
 *   <li>Optionally, pruning the program with respect to the query predicate using the dependency graph.</li>
 *   <li>Optionally, pruning clauses over empty EDBs and applying a query subsumption check.</li>
 *   <li>Optionally, unfolding IDB predicates greedily.</li>
 *</ul>
 *</p>
 * @see KnowledgeBase
 * @see ClauseUtilities
 * @see Resolution
 * @see SelectionFunction
 * @see SelectionInfo
 * @see Optimizer
 * */
final class Saturator
{

	/**
	 * Logger.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Saturator.class);


	/**
	 * Private Constructor
	 */
	private Saturator() {}



	/**
	 * Performs saturation of a set of input clauses using the given clause algorithm.
	 * This method supports a timeout. In case the saturation does not complete within the timeout,
	 * no further clauses are generated and a warning is logged.
	 * The resulting clauses are then pruned according to the enabled optimizations.
	 *
	 * @param theClauses : the clauses to saturate
	 * @param theSelectionFunction : the selection function to be used
	 * @param theOracle : the checker used to prune empty EDBs
	 * @param theKB : the specified KnowledgeBase
	 * @param theTimeout : the time out for saturation in milliseconds, or -1 for none
	 * @param theOptions : the rewriting options
	 * @return the saturated and pruned clauses
	 */
	static LinkedHashSet<Clause> saturate(final Iterable<Clause> theClauses,
		final SelectionFunction theSelectionFunction, final EmptyTermChecker theOracle, final KnowledgeBase theKB,
		final long theTimeout, final Options theOptions)
	{
		//To avoid recomputing the selection info for each clause, cash it to be used later on
		Map<Clause, SelectionInfo> selectionInfoCache = Maps.newHashMap();

		// the active clauses build out of the worked off clauses without the redundant clauses
		Set<Clause> activeClauses = Sets.newLinkedHashSet();

		// the selectionInfo of the active clauses
		Set<SelectionInfo> activeClausesSelectionInfo = Sets.newLinkedHashSet();

		//in case we want to apply a timeout, when it is reached, a warning is raised
		boolean timeout = false;


		// The stack of to be processed clauses
		List<Clause> passiveClauses = Lists.newArrayList(theClauses);

		// Instantiate the flag for the redundant atoms optimization
		boolean redundantAtomsOptimization =
				theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION);

		// computing the timing of phase
		long time = System.currentTimeMillis();

		// The passive list works as a stack. The newest resolvents are taken before older clauses,
		// so saturation runs depth-first.
		while (!passiveClauses.isEmpty())
		{
			// select the given clause
			Clause currentClause = passiveClauses.remove(passiveClauses.size() - 1);

			// Tautologies and exact copies of an active clause are dropped before the more costly
			// subsumption test.
			if (currentClause.isTautology() || activeClauses.contains(currentClause))
			{
				continue;
			}

			if (ClauseUtilities.isSubsumed(currentClause, activeClauses))
			{
				continue;
			}

			// else we augment the active clauses with the current clause
			activeClauses.add(currentClause);

			//once we mark the clause as active we need to compute the selection info of its selected atom
			//make sure to use the cashed value if it exists
			SelectionInfo currentClauseSelectionInfo = selectionInfoCache.get(currentClause);

			// The cache lives only for this call. Together with the duplicate check above,
			// selectAtoms runs at most once per distinct clause.
			if (currentClauseSelectionInfo == null)
			{
				currentClauseSelectionInfo = theSelectionFunction.selectAtoms(currentClause);

				selectionInfoCache.put(currentClause, currentClauseSelectionInfo);
			}

			//before generating new clauses add the selection info of the current clause to the activeClausesSelectionInfo
			activeClausesSelectionInfo.add(currentClauseSelectionInfo);

			//once a specified timeout is exceeded, no new clauses are generated
			if (theTimeout != -1 && System.currentTimeMillis() - time > theTimeout)
			{
				// Past the timeout the loop keeps draining the passive list. Remaining clauses are
				// still filtered and made active, but produce no resolvents, so the result holds
				// every clause seen so far.
				timeout = true;

				continue;
			}


			//Generate the new set of clauses resulting from resolving 'currentClause' with all 'activeClauses' that have atoms unifiable with clauseSelectedAtom
			Set<Clause> newClauses = Resolution.generateResolvents(currentClauseSelectionInfo,
				activeClausesSelectionInfo);

			// for every newly generated clause, apply optimizations, then push them into the passiveClauses for further processing
			for (Clause resolvent : newClauses)
			{
				// Tautologies are dropped here rather than when popped, so they never enter the
				// passive list.
				if (resolvent.isTautology())
				{
					continue;
				}
				// else the resolvent is not a tautology

				// Prune redundant atoms from the clause if the option redundantAtomsOptimization is set to true
				if (redundantAtomsOptimization)
				{
					// Pruning happens before the duplicate and subsumption test, so that test sees
					// the reduced clause.
					resolvent = Optimizer.pruneRedundantAtoms(resolvent, theKB);
				}

				// Resolvents are compared only with active clauses. Copies among passive clauses
				// are caught when they are popped.
				if ((activeClauses.contains(resolvent)) || (ClauseUtilities
					.isSubsumed(resolvent, activeClauses)))
				{
					continue;
				}

				// else we schedule the resolvent for further processing
				// as it is a new non-tautological,non-subsumed clause
				passiveClauses.add(resolvent);
			}
		}

		// The warning is logged once per call, however many clauses were skipped.
		if (timeout)
		{
			LOGGER.warn("Saturation was interrupted. Query results might be incomplete.");
		}

		// Return the active clauses builded on by the current resolution process
		// However, this might be broad, so remove the redundant clauses
		LinkedHashSet<Clause> result = Optimizer.prune(activeClausesSelectionInfo);

		// at this point, check whether one of the optimizations is chosen
		// if the first, then the clauses are pruned using dependency graph computation
		if (theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION))
		{
			// The pruning steps run in this fixed order, each on the output of the previous one.
			result = Optimizer.pruneWithDependencyGraph(TermFactory.QUERY_PREDICATE_ID, result);
		}

		if (theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION))
		{
			result = Optimizer.pruneEmptyEDBs(result, theOracle);
		}

		// If the querySubsumptionCheckOptimization option is set to true perform query subsumption check
		if (theOptions.get(RewriterOptions.QUERY_SUBSUMPTION_OPTIMIZATION))
		{
			result = Optimizer.querySubsumptionCheck(result);
		}

		return result;
	}


	/**
	 * Unfolds the IDB predicates of the input clauses one at a time, least frequent head predicate first,
	 * skipping the query predicate.
	 * Unfolding stops when the maximum number of predicates to unfold is reached or the available time is used up.
	 * In that case the original input clauses are returned if the revert option is set, otherwise the clauses
	 * unfolded so far.
	 *
	 * @param theClauses : the clauses to unfold
	 * @param theOracle : the checker used to prune empty EDBs
	 * @param theKB : the specified KnowledgeBase
	 * @param theOptions : the rewriting options
	 * @return the unfolded clauses
	 * */
	static LinkedHashSet<Clause> unfoldGreedily(final Iterable<Clause> theClauses,
		final EmptyTermChecker theOracle, final KnowledgeBase theKB, final Options theOptions)
	{
		// This is an order-preserving copy. theClauses is iterated again when reverting, so it
		// must be re-iterable.
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet(theClauses);

		// This is one budget in milliseconds shared by all unfoldings. Each saturate call may use
		// the whole remainder, e.g. 1000 left, first unfolding takes 700, so the next may take up
		// to 300.
		long theRemainingAvailableTime = theOptions.get(RewriterOptions.UNFOLDING_TIMEOUT);
		int maxPredicatesToUnfold =
				theOptions.get(RewriterOptions.MAX_NUMBER_OF_PREDICATES_TO_UNFOLD);
		int unfoldedPredicates = 0;

		// The ranking is computed once from the input clauses. Predicates are not re-ranked after
		// an unfolding changes the clauses.
		for (Long aPredicateID : getSortedIDBPredicates(result))
		{
			long aPredicate = aPredicateID;

			if (aPredicate == TermFactory.QUERY_PREDICATE_ID)
			{
				continue;
			}

			long timePerUnfolding = System.currentTimeMillis();

			// A budget of exactly 0 still allows one more unfolding. Stopping is only detected
			// when another non-query predicate remains, so hitting the limit on the last predicate
			// returns the result without reverting.
			if (unfoldedPredicates < maxPredicatesToUnfold && theRemainingAvailableTime >= 0)
			{
				result = saturate(result, new SelectionFunctionUnfoldGreedy(aPredicate, result),
					theOracle, theKB, theRemainingAvailableTime, theOptions);

				timePerUnfolding = System.currentTimeMillis() - timePerUnfolding;
				theRemainingAvailableTime -= timePerUnfolding;
				unfoldedPredicates++;

				continue;
			}
			// else you will definitely stop unfolding
			// however based on the condition you might need to revert the current done unfolding

			if (theOptions.get(RewriterOptions.REVERT_IF_UNFOLDING_NOT_COMPLETED))
			{
				// Reverting rebuilds from the input clauses and discards all unfolding done so
				// far.
				return Sets.newLinkedHashSet(theClauses);
			}

			//otherwise stop with the unfolding done so far
			return result;
		}

		// Reached when every predicate was unfolded within both limits.
		return result;
	}


	// IDs of the head predicates, ordered from the least to the most frequent
	private static Iterable<Long> getSortedIDBPredicates(final LinkedHashSet<Clause> theClauses)
	{
		// Counts are keyed by head name. When several clauses share a name, the ID of the last one
		// seen is kept.
		Multiset<String> rankingMultiset = HashMultiset.create();

		Map<String, Long> theIDMap = Maps.newHashMap();

		for (final Clause aClause : theClauses)
		{
			Term head = aClause.getHead();

			String name = head.getName();

			rankingMultiset.add(name);
			// Every head must be a FunctionalTerm; any other head type fails the cast.
			theIDMap.put(name, ((FunctionalTerm) head).getPredicateID());
		}

		List<String> IDBPredicates = Lists.newArrayList(
			Multisets.copyHighestCountFirst(rankingMultiset).elementSet());

		// copyHighestCountFirst sorts by descending count, and reversing makes it ascending. For
		// example, heads p, p, q give [q, p].
		Collections.reverse(IDBPredicates);

		// This is a lazy view, so IDs are looked up only while the caller iterates.
		return Iterables.transform(IDBPredicates, predicateName -> theIDMap.get(predicateName));
	}
}
