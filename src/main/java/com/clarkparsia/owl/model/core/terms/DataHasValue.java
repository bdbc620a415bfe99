package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things with the given value of the data property.</p>
 */
public class DataHasValue extends Term implements ClassExpression {

	public DataHasValue(final DataProperty theProperty, final Literal theValue) {
		super(theProperty, theValue);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}

	public Literal getValue() {
		return (Literal) getArgument(1);
	}
}
