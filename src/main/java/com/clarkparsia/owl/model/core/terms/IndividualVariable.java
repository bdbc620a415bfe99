/*
 * Query variable for an individual; its name is the only argument, and toString puts a question
 * mark before it.
 */
package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A variable standing for an individual.</p>
 */
public final class IndividualVariable extends Term implements Individual, Variable {

	public IndividualVariable(final String theName) {
		super(theName);
	}

	@Override
	public String getName() {
		return (String) getArgument(0);
	}

	@Override
	public String toString() {
		return "?" + getName();
	}
}
