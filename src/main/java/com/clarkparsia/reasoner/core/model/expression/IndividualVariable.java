package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A variable that ranges over individuals.</p>
 */
public final class IndividualVariable extends Individual {

	public IndividualVariable(final String theName) {
		super(theName);
	}

	@Override
	public boolean isVariable() {
		return true;
	}
}
