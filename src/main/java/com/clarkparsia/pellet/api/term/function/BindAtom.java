/*
 * Pairs an expression with the variable it is bound to, as a query atom that can be visited and
 * compares by value.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.google.common.base.Objects;

/**
 * <p>A query atom binding the variable to the value of the expression.</p>
 */
public final class BindAtom implements Term {

	private final Expression mValue;

	private final Variable mVar;

	public BindAtom(final Expression theValue, final Variable theVar) {
		mValue = theValue;
		mVar = theVar;
	}

	public Expression getValue() {
		return mValue;
	}

	public Variable getVar() {
		return mVar;
	}

	/**
	 * Goes to the visitor's BindAtom overload, which falls back to defaultVisit unless it is
	 * overridden.
	 */
	@Override
	public void accept(final BaseTermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof BindAtom && mValue.equals(((BindAtom) theObj).mValue) && mVar.equals(((BindAtom) theObj).mVar);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mValue, mVar);
	}

	/**
	 * With value ?a and variable ?b this prints BIND(?a AS ?b), because Variable prints its
	 * leading '?'.
	 */
	@Override
	public String toString() {
		return "BIND(" + mValue + " AS " + mVar + ")";
	}
}
