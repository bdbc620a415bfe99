/*
 * Class expression negating one operand, which is stored as the only argument and returned by
 * getOperand.
 */
package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The complement of a class.</p>
 */
public class ObjectComplementOf extends Term implements ClassExpression {

	public ObjectComplementOf(final ClassExpression theOperand) {
		super(theOperand);
	}

	public ClassExpression getOperand() {
		return (ClassExpression) getArgument(0);
	}
}
