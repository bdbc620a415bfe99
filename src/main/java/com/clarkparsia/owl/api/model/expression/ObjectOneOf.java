package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The class of exactly the given individuals.</p>
 */
public class ObjectOneOf extends AbstractModelObject implements ClassExpression {

	@Override
	public boolean isAtomic() {
		return false;
	}
}
