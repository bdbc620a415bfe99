package com.clarkparsia.blackout;

import com.clarkparsia.common.base.Options;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

/**
 * Factory for creating terms for rewriting by Blackout, and utilities for unfolding clause sets.
 */
public class BlackoutFactory {
	/**
	 * This is read once, when the class loads, from a new RewriterOptions. Limits set on a later
	 * options instance do not reach the unfolding done here.
	 */
	private static int maxEmptyJoinChecks = new RewriterOptions().MAX_FOR_EMPTY_JOIN_CHECKS;


	private static SelectionFunction auxiliarySelection = new SelectionFunction() {
		@Override
		protected SelectionInfo selectAtoms(Clause clause) {
			// Only clauses with an auxiliary head get anything selected: the head, and their
			// auxiliary body atoms for unfolding. They are also the ones to be pruned.
			boolean headAux = clause.getHead().getType() == TermType.AUXILIARY_CLASS_ASSERTION;
			boolean[] selectedBody = new boolean[clause.getBody().length];
			if (headAux) {
				for (int i = 0; i < clause.getBody().length; i++) {
					selectedBody[i] = clause.getBody()[i].getType() == TermType.AUXILIARY_CLASS_ASSERTION;
				}
			}
			return new SelectionInfo(clause, headAux, selectedBody, headAux);
		}
	};

	/**
	 * Term representing a variable at the given index
	 * 
	 * @param index
	 *            the ordered index, relative to the other variables in the query, for this variable
	 * @return a variable term
	 */
	public static Term variable(final int index) {
		return TermFactory.variable(index);
	}

	/**
	 * Term representing the given variable, or its value if it is bound.
	 * 
	 * @param variable
	 * @param varReferences
	 * @return a variable or constant term
	 */
	public static Term variable(final com.clarkparsia.stardog.index.Variable variable,
			final BiMap<Term, com.clarkparsia.stardog.index.Variable> varReferences) {
		// The BiMap caches the term for each variable, so repeated calls with the same variable
		// return the same term. A bound variable becomes a constant instead.
		Term t = varReferences.inverse().get(variable);
		if (t == null) {
			if (variable.hasValue()) {
				t = TermFactory.constant(ReasoningUtils.convertToValue(variable.getValue()));
			} else {
				t = TermFactory.variable(variable.getName());
			}
			varReferences.put(t, variable);
		}
		return t;
	}

	/**
	 * Term for the given object property assertion
	 * 
	 * @return the assertion
	 */
	public static Term propertyAssertion(final String property, final Term term, final Term term2) {
		return TermFactory.atom(TermType.OBJECT_PROPERTY_ASSERTION, property, term,
				term2);
	}

	/**
	 * Return an iterator over all IDs in the set of clauses which are singletons
	 */
	private static Iterator<Long> singletonPredicates(final Set<Clause> clauses) {
		Set<Long> allHeadPredicates = Sets.newHashSet();
		final Multiset<Long> body = HashMultiset.create();
		for (Clause c : clauses) {
			Term head = c.getHead();
			Term[] clauseBody = c.getBody();

			// This weight decides which predicates count as singletons. Any occurrence in a query
			// clause or a multi-atom body adds 100, so the count can only be exactly 1 after a
			// single use in a one-atom body. For example, P used only in A :- P counts 1; if Q :-
			// P, R also exists, P counts 101.
			int weight = 1;

			// disregard query heads and contributing
			if (head.getType() == TermType.QUERY_HEAD || clauseBody.length != 1) {
				weight = 100;
			}
			FunctionalTerm headFunctionalTerm = ((FunctionalTerm) head);
			// Candidates are taken from head predicates. A predicate that appears only in bodies
			// is never returned, and one that appears only in heads counts 0.
			allHeadPredicates.add(headFunctionalTerm.getPredicateID());
			for (Term t : c.getBody()) {
				body.add(((FunctionalTerm) t).getPredicateID(), weight);
			}
		}

		return Iterators.filter(allHeadPredicates.iterator(), new Predicate<Long>() {
			@Override
			public boolean apply(Long input) {
				return body.count(input) == 1;
			}
		});

	}

	/**
	 * Unfold single occurrence predicates from the set of clauses. This method
	 * loops until no single occurrence predicates remain.
	 */
	public static Set<Clause> unfoldSingletons(Set<Clause> clauses, DataOracle oracle) {
		Set<Clause> c = clauses;
		Iterator<Long> s;
		// The singletons are recomputed after each pass because saturation rewrites the clause
		// set. The loop stops once a pass finds none. Within a pass, the candidates come from the
		// set as it was at the start of that pass.
		while ((s = singletonPredicates(c)).hasNext()) {
			// unfold each singleton predicate
			while (s.hasNext()) {
				long single = s.next();
				SelectionFunctionUnfoldGreedy singleSelection = new SelectionFunctionUnfoldGreedy(single, c);
				c = saturate(c, singleSelection, oracle);
			}
		}

		return c;
	}

	/**
	 * Saturates with the given selection, then drops the clauses over atoms the oracle finds empty.
	 */
	private static Set<Clause> saturate(Set<Clause> clauses, SelectionFunction selection, DataOracle oracle) {
		Options options = Options.create().set(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION, false)
		                                  .set(RewriterOptions.EMPTY_EDBS_OPTIMIZATION, false)
		                                  .set(RewriterOptions.QUERY_SUBSUMPTION_OPTIMIZATION, false);
		Set<Clause> result = Saturator.saturate(clauses, selection, new EmptyTermChecker(), null, -1, options);
		return oracle == null ? result : Optimizer.pruneEmptyEDBs(result, oracle);
	}

	/**
	 * Unfold the auxiliary class atoms in the clause set
	 * 
	 * @param clauses clauses to unfold
	 * @param oracle oracle for data source
	 * @return the clause set with the auxiliary classes unfolded
	 */
	public static Set<Clause> unfoldAux(Set<Clause> clauses, DataOracle oracle) {
		return saturate(clauses, auxiliarySelection, oracle);
	}
}
