package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things whose values of the data property are all in the datatype.</p>
 */
public class DataAllValuesFrom extends Term implements ClassExpression {

	public DataAllValuesFrom(final DataProperty theProperty, final Datatype theFiller) {
		super(theProperty, theFiller);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}

	public Datatype getFiller() {
		return (Datatype) getArgument(1);
	}
}
