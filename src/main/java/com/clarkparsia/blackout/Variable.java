/*
 * A clause variable is a leaf term with no arguments, equal to any other Variable of the same
 * name, and applying a substitution to it gives the term bound to it.
 */
package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

import java.util.Set;

/**
 * <p>A variable of a clause, identified by its name.</p>
 */
public class Variable extends Term {

	Variable(final String theName) {
		super(TermType.VARIABLE, theName);
	}

	@Override
	public ImmutableList<Term> getArguments() {
		return ImmutableList.of();
	}

	@Override
	void collectVariables(final Set<Variable> theVars) {
		theVars.add(this);
	}

	@Override
	public Term apply(final Substitution theSubstitution) {
		final Term aTerm = theSubstitution.get(this);
		// When the substitution gives null for this variable, the variable itself is kept, so
		// unbound variables pass through unchanged.
		return aTerm == null ? this : aTerm;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Variable && mName.equals(((Variable) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}
}
