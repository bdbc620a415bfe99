package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things with at most the given number of values of the property in the filler.</p>
 */
public class ObjectMaxCardinality extends AbstractModelObject implements ClassExpression {

	@Override
	public boolean isAtomic() {
		return false;
	}
}
