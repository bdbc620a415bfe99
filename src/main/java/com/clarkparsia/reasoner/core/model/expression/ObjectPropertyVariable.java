package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A variable that ranges over named object properties.</p>
 */
public abstract class ObjectPropertyVariable extends ObjectPropertyExpression {

	protected ObjectPropertyVariable(final String theName) {
		super(theName);
	}

	@Override
	public boolean isVariable() {
		return true;
	}
}
