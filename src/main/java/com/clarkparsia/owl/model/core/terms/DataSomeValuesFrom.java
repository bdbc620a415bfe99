package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things with a value of the data property in the datatype.</p>
 */
public class DataSomeValuesFrom extends Term implements ClassExpression {

	public DataSomeValuesFrom(final DataProperty theProperty, final Datatype theFiller) {
		super(theProperty, theFiller);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}

	public Datatype getFiller() {
		return (Datatype) getArgument(1);
	}
}
