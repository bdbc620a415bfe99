package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A class named by an IRI.</p>
 */
public final class NamedClass extends ClassExpression implements NamedEntity {

	public NamedClass(final String theIri) {
		super(theIri);
	}

	@Override
	public String name() {
		return getName();
	}
}
