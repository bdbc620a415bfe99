package com.clarkparsia.blackout;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * <p>Binary resolution between clauses, restricted to the selected atoms: the selected head of
 * one clause is unified with a selected body atom of the other, which is replaced by the body of
 * the first clause under the unifier.</p>
 */
final class Resolution {

	private Resolution() {
	}

	/**
	 * All resolvents of the given clause with the active clauses, in both directions.
	 */
	static Set<Clause> generateResolvents(final SelectionInfo theGiven, final Iterable<SelectionInfo> theActive) {
		final Set<Clause> aResult = Sets.newLinkedHashSet();
		for (SelectionInfo aActive : theActive) {
			if (theGiven.isHeadSelected()) {
				resolve(theGiven, aActive, aResult);
			}
			if (aActive.isHeadSelected() && aActive != theGiven) {
				resolve(aActive, theGiven, aResult);
			}
		}
		return aResult;
	}

	/**
	 * Resolves the head of the first clause with each selected body atom of the second.
	 */
	private static void resolve(final SelectionInfo theHeadClause, final SelectionInfo theBodyClause, final Set<Clause> theResult) {
		final Term[] aBody = theBodyClause.getBody();
		boolean aRenamed = false;
		Clause aHeadClause = theHeadClause.getClause();
		for (int i = 0; i < aBody.length; i++) {
			if (!theBodyClause.isBodySelected(i)) {
				continue;
			}
			if (!aRenamed) {
				// the premises must not share variables
				aHeadClause = ClauseUtilities.renameApart(aHeadClause, theBodyClause.getClause());
				aRenamed = true;
			}
			final Substitution aUnifier = new Substitution();
			if (!aUnifier.unify(aHeadClause.getHead(), aBody[i])) {
				continue;
			}
			final List<Term> aNewBody = Lists.newArrayList();
			for (Term aAtom : aHeadClause.getBody()) {
				aNewBody.add(aAtom.apply(aUnifier));
			}
			for (int j = 0; j < aBody.length; j++) {
				if (j != i) {
					aNewBody.add(aBody[j].apply(aUnifier));
				}
			}
			theResult.add(new InferredClause(aNewBody, theBodyClause.getClause().getHead().apply(aUnifier),
			                                 theHeadClause.getClause(), theBodyClause.getClause()));
		}
	}
}
