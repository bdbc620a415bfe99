/*
 * Represents a data property variable; it keeps the axiom builders and prints as ?name because
 * isVariable is true.
 */
package com.clarkparsia.reasoner.core.model.entities;

import com.clarkparsia.reasoner.core.model.expression.DataPropertyExpression;

/**
 * <p>A variable over data properties.</p>
 */
public final class DataVariable extends DataPropertyExpression {

	public DataVariable(final String theName) {
		super(theName);
	}

	@Override
	public boolean isVariable() {
		return true;
	}
}
