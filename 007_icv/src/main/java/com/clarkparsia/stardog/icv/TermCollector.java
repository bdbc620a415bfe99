package com.clarkparsia.stardog.icv;

import com.clarkparsia.a.b.b.a_2;
import com.clarkparsia.a.b.b.c.T;
import com.clarkparsia.a.b.b.e.h;
import com.clarkparsia.a.b.b.e.k;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Visit a term and compute the positive and/or negative sub-terms.
 */
final class TermCollector extends com.clarkparsia.a.b.b.h.d {

	private final Set<T> positiveTerms = Sets.newHashSet();
	private final Set<T> negatedTerms = Sets.newHashSet();

	/**
	 * This is true while visiting below a k term. Terms found there go to the negated set.
	 */
	private boolean inNegation = false;

	/**
	 * Return the positive terms
	 * @return the terms
	 */
	public Set<T> getPositiveTerms() {
		return positiveTerms;
	}

	/**
	 * Return the negated terms
	 * @return the negative terms
	 */
	public Set<T> getNegatedTerms() {
		return negatedTerms;
	}

	protected void defaultVisit(a_2 theTerm) {
		// Terms that are not T are ignored, and duplicates collapse in the sets.
		if (theTerm instanceof T) {
			if (inNegation) {
				negatedTerms.add((T) theTerm);
			}
			else {
				positiveTerms.add((T) theTerm);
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
