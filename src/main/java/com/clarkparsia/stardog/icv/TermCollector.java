package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Visit a term and compute the positive and/or negative sub-terms.
 */
final class TermCollector extends FormulaVisitor {

	private final Set<Axiom> positiveTerms = Sets.newHashSet();
	private final Set<Axiom> negatedTerms = Sets.newHashSet();

	/**
	 * This is true while visiting below a negation. Terms found there go to the negated set.
	 */
	private boolean inNegation = false;

	/**
	 * Return the positive terms
	 * @return the terms
	 */
	public Set<Axiom> getPositiveTerms() {
		return positiveTerms;
	}

	/**
	 * Return the negated terms
	 * @return the negative terms
	 */
	public Set<Axiom> getNegatedTerms() {
		return negatedTerms;
	}

	protected void defaultVisit(Node theTerm) {
		// Terms that are not axioms are ignored, and duplicates collapse in the sets.
		if (theTerm instanceof Axiom) {
			if (inNegation) {
				negatedTerms.add((Axiom) theTerm);
			}
			else {
				positiveTerms.add((Axiom) theTerm);
			}
		}
	}

	public void visit(final QueryFormula.Conjunction theTerms) {
		for (QueryFormula aTerm : theTerms.getFormulas()) {
			aTerm.accept(this);
		}
	}

	public void visit(final QueryFormula.Disjunction theTerm) {
		for (QueryFormula aTerm : theTerm.getFormulas()) {
			aTerm.accept(this);
		}
	}

	public void visit(final QueryFormula.Negation theTerm) {
		// The previous state is restored afterwards so that siblings outside this negation are not
		// counted as negated. A negation nested inside a negation stays negated and does not flip back.
		boolean wasInNegation = inNegation;
		inNegation = true;
		theTerm.getFormula().accept(this);
		inNegation = wasInNegation;
	}
}
