package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things with at most the given number of values of the property in the filler.</p>
 */
public class ObjectMaxCardinality extends AbstractModelObject implements ClassExpression {

	public ObjectMaxCardinality(final Integer theCardinality, final ObjectPropertyExpression theProperty, final ClassExpression theFiller) {
		super(theCardinality, theProperty, theFiller);
	}

	public Integer getCardinality() {
		return (Integer) getArgument(0);
	}

	public ObjectPropertyExpression getProperty() {
		return (ObjectPropertyExpression) getArgument(1);
	}

	public ClassExpression getFiller() {
		return (ClassExpression) getArgument(2);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
