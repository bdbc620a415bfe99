/*
 * Intersection whose only argument is the operand set, copied by the base into an immutable set,
 * so {A, B} and {B, A} give equal objects.
 */
package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;
import java.util.Set;

/**
 * <p>The intersection of classes.</p>
 */
public class ObjectIntersectionOf extends AbstractModelObject implements ClassExpression {

	public ObjectIntersectionOf(final Set<ClassExpression> theOperands) {
		super(theOperands);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getOperands() {
		return (Set<ClassExpression>) getArgument(0);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
