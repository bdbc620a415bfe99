/*
 * Class expression for the union of a set of operands, held as one argument and cast back
 * unchecked by getOperands.
 */
package com.clarkparsia.owl.model.core.terms;

import java.util.Set;

/**
 * <p>The union of classes.</p>
 */
public class ObjectUnionOf extends Term implements ClassExpression {

	public ObjectUnionOf(final Set<ClassExpression> theOperands) {
		super(theOperands);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getOperands() {
		return (Set<ClassExpression>) getArgument(0);
	}
}
