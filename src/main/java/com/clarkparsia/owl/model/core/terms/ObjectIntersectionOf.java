/*
 * Class expression for the intersection of a set of operands; the whole set is kept as one
 * argument, and getOperands casts it back unchecked.
 */
package com.clarkparsia.owl.model.core.terms;

import java.util.Set;

/**
 * <p>The intersection of classes.</p>
 */
public class ObjectIntersectionOf extends Term implements ClassExpression {

	public ObjectIntersectionOf(final Set<ClassExpression> theOperands) {
		super(theOperands);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getOperands() {
		return (Set<ClassExpression>) getArgument(0);
	}
}
