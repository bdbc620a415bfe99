package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things whose values of the property are all in the filler.</p>
 */
public class ObjectAllValuesFrom extends Term implements ClassExpression {

	public ObjectAllValuesFrom(final ObjectProperty theProperty, final ClassExpression theFiller) {
		super(theProperty, theFiller);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public ClassExpression getFiller() {
		return (ClassExpression) getArgument(1);
	}
}
