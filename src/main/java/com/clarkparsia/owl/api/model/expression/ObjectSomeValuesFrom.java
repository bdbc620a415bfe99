package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things with a value of the property in the filler.</p>
 */
public class ObjectSomeValuesFrom extends AbstractModelObject implements ClassExpression {

	public ObjectSomeValuesFrom(final ObjectPropertyExpression theProperty, final ClassExpression theFiller) {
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
