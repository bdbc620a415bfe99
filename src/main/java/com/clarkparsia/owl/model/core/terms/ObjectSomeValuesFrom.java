package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things with a value of the property in the filler.</p>
 */
public class ObjectSomeValuesFrom extends Term implements ClassExpression {

	public ObjectSomeValuesFrom(final ObjectProperty theProperty, final ClassExpression theFiller) {
		super(theProperty, theFiller);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public ClassExpression getFiller() {
		return (ClassExpression) getArgument(1);
	}
}
