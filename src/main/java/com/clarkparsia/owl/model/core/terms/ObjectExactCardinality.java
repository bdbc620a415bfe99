package com.clarkparsia.owl.model.core.terms;

/**
 * <p>The things with exactly the given number of values of the property in the filler (owl:Thing when unqualified).</p>
 */
public class ObjectExactCardinality extends Term implements ClassExpression {

	public ObjectExactCardinality(final Integer theCardinality, final ObjectProperty theProperty, final ClassExpression theFiller) {
		super(theCardinality, theProperty, theFiller);
	}

	public Integer getCardinality() {
		return (Integer) getArgument(0);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(1);
	}

	public ClassExpression getFiller() {
		return (ClassExpression) getArgument(2);
	}
}
