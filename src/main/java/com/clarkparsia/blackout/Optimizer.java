package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Pruning steps of the rewriting: dropping clauses the query does not depend on, clauses over
 * atoms without data, duplicate body atoms, redundant atoms (condensation) and subsumed queries.</p>
 */
final class Optimizer {

	private Optimizer() {
	}

	/**
	 * The clauses whose selection does not mark them to be pruned.
	 */
	static LinkedHashSet<Clause> prune(final Iterable<SelectionInfo> theInfos) {
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (SelectionInfo aInfo : theInfos) {
			if (!aInfo.isToBePruned()) {
				aResult.add(aInfo.getClause());
			}
		}
		return aResult;
	}

	private static long predicate(final Term theTerm) {
		return theTerm instanceof FunctionalTerm ? ((FunctionalTerm) theTerm).getPredicateID() : -1;
	}

	/**
	 * The clauses whose head predicate the given predicate depends on, through clause bodies.
	 */
	static LinkedHashSet<Clause> pruneWithDependencyGraph(final long thePredicate, final Iterable<Clause> theClauses) {
		final SetMultimap<Long, Clause> aByHead = HashMultimap.create();
		for (Clause aClause : theClauses) {
			aByHead.put(predicate(aClause.getHead()), aClause);
		}
		final Set<Long> aReached = Sets.newHashSet(thePredicate);
		final Deque<Long> aQueue = new ArrayDeque<Long>(aReached);
		while (!aQueue.isEmpty()) {
			for (Clause aClause : aByHead.get(aQueue.poll())) {
				for (Term aAtom : aClause.getBody()) {
					if (aReached.add(predicate(aAtom))) {
						aQueue.add(predicate(aAtom));
					}
				}
			}
		}
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			if (aReached.contains(predicate(aClause.getHead()))) {
				aResult.add(aClause);
			}
		}
		return aResult;
	}

	/**
	 * The query clauses and the clauses of the knowledge base they depend on.
	 */
	static LinkedHashSet<Clause> pruneWithDependencyGraph(final Set<Clause> theQueries, final ClausificationResult theKB) {
		final LinkedHashSet<Clause> aAll = Sets.newLinkedHashSet(theQueries);
		Iterables.addAll(aAll, theKB.getClauses());
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aQuery : theQueries) {
			aResult.addAll(pruneWithDependencyGraph(predicate(aQuery.getHead()), aAll));
		}
		return aResult;
	}

	/**
	 * Drops the clauses with a body atom that no clause derives and the checker finds empty.
	 */
	static LinkedHashSet<Clause> pruneEmptyEDBs(final Iterable<Clause> theClauses, final EmptyTermChecker theChecker) {
		return pruneEmptyEDBs(theClauses, new Predicate<Term>() {
			@Override
			public boolean apply(final Term theAtom) {
				return theChecker.isEmpty(theAtom);
			}
		});
	}

	/**
	 * Drops the clauses with a body atom that no clause derives and the oracle finds empty.
	 */
	static LinkedHashSet<Clause> pruneEmptyEDBs(final Iterable<Clause> theClauses, final DataOracle theOracle) {
		return pruneEmptyEDBs(theClauses, new Predicate<Term>() {
			@Override
			public boolean apply(final Term theAtom) {
				return theOracle.isEmpty(theAtom);
			}
		});
	}

	private static LinkedHashSet<Clause> pruneEmptyEDBs(final Iterable<Clause> theClauses, final Predicate<Term> theEmpty) {
		final Set<Long> aIDBs = Sets.newHashSet();
		for (Clause aClause : theClauses) {
			aIDBs.add(predicate(aClause.getHead()));
		}
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			boolean aEmpty = false;
			for (Term aAtom : aClause.getBody()) {
				if (!aIDBs.contains(predicate(aAtom)) && theEmpty.apply(aAtom)) {
					aEmpty = true;
					break;
				}
			}
			if (!aEmpty) {
				aResult.add(aClause);
			}
		}
		return aResult;
	}

	/**
	 * The clause with duplicate body atoms removed.
	 */
	static Clause pruneRedundantAtoms(final Clause theClause, final KnowledgeBase theKB) {
		final LinkedHashSet<Term> aBody = Sets.newLinkedHashSet(Arrays.asList(theClause.getBody()));
		if (aBody.size() == theClause.getBody().length) {
			return theClause;
		}
		return ClauseBuilder.newClause().original(theClause).head(theClause.getHead()).body(aBody).buildClause();
	}

	static LinkedHashSet<Clause> pruneRedundantAtoms(final Iterable<Clause> theClauses, final KnowledgeBase theKB) {
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			aResult.add(pruneRedundantAtoms(aClause, theKB));
		}
		return aResult;
	}

	/**
	 * Replaces each clause by its condensation: body atoms are dropped while the smaller clause
	 * still subsumes the clause. Stops condensing once the timeout (ms, -1 for none) has passed.
	 */
	static LinkedHashSet<Clause> condensate(final Iterable<Clause> theClauses, final long theTimeout) {
		final long aStart = System.currentTimeMillis();
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			if (theTimeout != -1 && System.currentTimeMillis() - aStart > theTimeout) {
				aResult.add(aClause);
				continue;
			}
			aResult.add(condensate(aClause));
		}
		return aResult;
	}

	private static Clause condensate(final Clause theClause) {
		Clause aCurrent = theClause;
		boolean aChanged = true;
		while (aChanged) {
			aChanged = false;
			final Term[] aBody = aCurrent.getBody();
			for (int i = 0; i < aBody.length; i++) {
				final List<Term> aSmaller = Lists.newArrayList(aBody);
				aSmaller.remove(i);
				final Clause aCandidate = ClauseBuilder.newClause().original(theClause).head(aCurrent.getHead()).body(aSmaller).buildClause();
				// the smaller clause is equivalent when the clause maps into it
				if (ClauseUtilities.subsumes(aCurrent, aCandidate)) {
					aCurrent = aCandidate;
					aChanged = true;
					break;
				}
			}
		}
		return aCurrent;
	}

	/**
	 * Drops the query clauses subsumed by another query clause.
	 */
	static LinkedHashSet<Clause> querySubsumptionCheck(final Iterable<Clause> theClauses) {
		final List<Clause> aQueries = Lists.newArrayList();
		for (Clause aClause : theClauses) {
			if (aClause.getHead().getType() == TermType.QUERY_HEAD) {
				aQueries.add(aClause);
			}
		}
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
		final List<Clause> aKept = Lists.newArrayList();
		for (Clause aClause : theClauses) {
			if (aClause.getHead().getType() != TermType.QUERY_HEAD) {
				aResult.add(aClause);
				continue;
			}
			boolean aSubsumed = false;
			for (Clause aOther : aQueries) {
				// of two clauses subsuming each other the first one is kept
				if (aOther != aClause && !aOther.equals(aClause) && ClauseUtilities.subsumes(aOther, aClause)
				    && (!ClauseUtilities.subsumes(aClause, aOther) || aKept.contains(aOther))) {
					aSubsumed = true;
					break;
				}
			}
			if (!aSubsumed) {
				aResult.add(aClause);
				aKept.add(aClause);
			}
		}
		return aResult;
	}
}
