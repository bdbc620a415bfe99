/*
 * Decides whether a term's predicate can have no data. It applies fixed rules by term type and
 * name first, then consults an optional EmptyPredicateChecker, which Blackout may replace between
 * rewrites.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;

public final class EmptyTermChecker {

	private EmptyPredicateChecker mEmptyPredicateChecker;

	public EmptyTermChecker() {
	}

	public EmptyTermChecker(EmptyPredicateChecker theEmptyPredicateChecker) {
		this.mEmptyPredicateChecker = theEmptyPredicateChecker;
	}

	protected void setEmptyPredicateChecker(EmptyPredicateChecker theEmptyPredicateChecker) {
		this.mEmptyPredicateChecker = theEmptyPredicateChecker;
	}

	protected EmptyPredicateChecker getEmptyPredicateChecker() {
		return this.mEmptyPredicateChecker;
	}

	public boolean isEmpty(Term term) {
		// Auxiliary class assertions and views are reported empty before any other rule applies,
		// including the TBOX rule.
		if (term.getType() == TermType.AUXILIARY_CLASS_ASSERTION || term.getType() == TermType.VIEW) {
			return true;
		}
		// TBOX should never be pruned
		if (term.getName().equals("TBOX")) {
			return false;
		}
		// Type, direct-type and fact property assertions, and terms named like the top class or
		// the top object or data property, are never reported empty.
		if (term.getType() == TermType.TYPE_ASSERTION
				|| term.getType() == TermType.DIRECT_TYPE_ASSERTION
				|| term.getType() == TermType.FACT_PROPERTY_ASSERTION
				|| term.getName().equals(Classes.THING.getName())
				|| term.getName().equals(ObjectProperties.TOP.getName())
				|| term.getName().equals(DataProperties.TOP.getName())
				) {
			return false;
		}
		// With no checker installed, every term that reaches this line counts as non-empty.
		return ((mEmptyPredicateChecker != null) && mEmptyPredicateChecker.isEmpty(term.getName()));
	}

}
