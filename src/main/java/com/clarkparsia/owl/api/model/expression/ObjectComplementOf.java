/*
 * Complement wrapping one class expression at slot 0. Nesting is kept as is: the complement of the
 * complement of A is not equal to A.
 */
package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The complement of a class.</p>
 */
public class ObjectComplementOf extends AbstractModelObject implements ClassExpression {

	public ObjectComplementOf(final ClassExpression theOperand) {
		super(theOperand);
	}

	public ClassExpression getOperand() {
		return (ClassExpression) getArgument(0);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
