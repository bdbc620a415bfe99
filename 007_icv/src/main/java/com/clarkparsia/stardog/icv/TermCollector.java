package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.a.b.b.e.h;
import com.clarkparsia.a.b.b.e.k;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Visit a term and compute the positive and/or negative sub-terms.
 */
final class TermCollector extends com.clarkparsia.a.b.b.h.d {

	private final Set<Axiom> positiveTerms = Sets.newHashSet();
	private final Set<Axiom> negatedTerms = Sets.newHashSet();

	/**
	 * This is true while visiting below a k term. Terms found there go to the negated set.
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

	public void visit(final com.clarkparsia.a.b.b.e.i theTerms) {
		for (h aTerm : (Set<h>) (Set) theTerms.a()) {
			aTerm.a(this);
		}
	}

	public void visit(final com.clarkparsia.a.b.b.e.d theTerm) {
		for (h aTerm : (Set<h>) (Set) theTerm.a()) {
			aTerm.a(this);
		}
	}

	public void visit(final k theTerm) {
		// The previous state is restored afterwards so that siblings outside this k are not
		// counted as negated. A k nested inside a k stays negated and does not flip back.
		boolean wasInNegation = inNegation;
		inNegation = true;
		theTerm.a().a(this);
		inNegation = wasInNegation;
	}


	public void visit(final com.clarkparsia.a.b.b.e.b theTerm) {
		for (h aTerm : (Set<h>) (Set) theTerm.a()) {
			aTerm.a(this);
		}
	}
}
