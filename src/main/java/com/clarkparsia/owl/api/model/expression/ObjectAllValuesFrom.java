package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things whose values of the property are all in the filler.</p>
 */
public class ObjectAllValuesFrom extends AbstractModelObject implements ClassExpression {

	public ObjectAllValuesFrom(final ObjectPropertyExpression theProperty, final ClassExpression theFiller) {
		super(theProperty, theFiller);
	}

	public ClassExpression getFiller() {
		return (ClassExpression) getArgument(1);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
