package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A variable that ranges over named classes.</p>
 */
public final class ClassVariable extends ClassExpression {

	public ClassVariable(final String theName) {
		super(theName);
	}

	@Override
	public boolean isVariable() {
		return true;
	}
}
