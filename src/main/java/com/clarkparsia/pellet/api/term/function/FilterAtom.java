/*
 * Wraps one expression as a filter atom that can be visited and is equal to another by its
 * expression alone.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;

/**
 * <p>A query atom keeping the solutions for which the expression is true.</p>
 */
public final class FilterAtom implements Term {

	private final Expression mValue;

	public FilterAtom(final Expression theValue) {
		mValue = theValue;
	}

	public Expression getValue() {
		return mValue;
	}

	/**
	 * Dispatches to the visitor's FilterAtom overload.
	 */
	@Override
	public void accept(final BaseTermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof FilterAtom && mValue.equals(((FilterAtom) theObj).mValue);
	}

	@Override
	public int hashCode() {
		return 31 * mValue.hashCode();
	}

	/**
	 * An EQUAL call on ?x and ?y prints FILTER(=(?x, ?y)).
	 */
	@Override
	public String toString() {
		return "FILTER(" + mValue + ")";
	}
}
