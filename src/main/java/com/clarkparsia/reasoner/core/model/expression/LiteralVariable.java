package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A variable that ranges over literals.</p>
 */
public final class LiteralVariable extends LiteralTerm {

	public LiteralVariable(final String theName) {
		super(theName);
	}

	@Override
	public boolean isVariable() {
		return true;
	}
}
