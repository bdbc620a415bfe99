package com.clarkparsia.blackout;

import java.util.Set;

/**
 * <p>Selection for unfolding one predicate: the clauses defining it have their head selected,
 * the others their body atoms over it, so each use is replaced by each definition. The defining
 * clauses are dropped at the end, unless the predicate is the head of a query clause.</p>
 */
final class SelectionFunctionUnfoldGreedy extends SelectionFunction {

	private final long mPredicate;

	SelectionFunctionUnfoldGreedy(final long thePredicate, final Set<Clause> theClauses) {
		mPredicate = thePredicate;
	}

	private boolean isUnfolded(final Term theTerm) {
		return theTerm instanceof FunctionalTerm && ((FunctionalTerm) theTerm).getPredicateID() == mPredicate;
	}

	@Override
	protected SelectionInfo selectAtoms(final Clause theClause) {
		final Term[] aBody = theClause.getBody();
		final boolean[] aSelected = new boolean[aBody.length];
		final boolean aHeadSelected = isUnfolded(theClause.getHead()) && mPredicate != TermFactory.QUERY_PREDICATE_ID;
		if (!aHeadSelected) {
			for (int i = 0; i < aBody.length; i++) {
				aSelected[i] = isUnfolded(aBody[i]);
			}
		}
		return new SelectionInfo(theClause, aHeadSelected, aSelected, aHeadSelected);
	}
}
