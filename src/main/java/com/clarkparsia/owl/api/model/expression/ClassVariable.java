package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>A variable standing for a class.</p>
 */
public final class ClassVariable extends AbstractModelObject implements ClassExpression, ModelVariable {

	@Override
	public boolean isAtomic() {
		return false;
	}
}
