package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A variable that ranges over datatypes.</p>
 */
public final class DatatypeVariable extends DataRange {

	public DatatypeVariable(final String theName) {
		super(theName);
	}

	@Override
	public boolean isVariable() {
		return true;
	}
}
