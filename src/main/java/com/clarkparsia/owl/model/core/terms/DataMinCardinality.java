package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things with at least the given number of values of the data property in the datatype (rdfs:Literal when unqualified).</p>
 */
public class DataMinCardinality extends Term implements ClassExpression {

	public DataMinCardinality(final Integer theCardinality, final DataProperty theProperty, final Datatype theFiller) {
		super(theCardinality, theProperty, theFiller);
	}

	public Integer getCardinality() {
		return (Integer) getArgument(0);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(1);
	}

	public Datatype getFiller() {
		return (Datatype) getArgument(2);
	}
}
