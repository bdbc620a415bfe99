package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things with the given value of the property.</p>
 */
public class ObjectHasValue extends Term implements ClassExpression {

	public ObjectHasValue(final ObjectProperty theProperty, final Individual theValue) {
		super(theProperty, theValue);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public Individual getValue() {
		return (Individual) getArgument(1);
	}
}
