package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A datatype named by an IRI.</p>
 */
public final class Datatype extends DataRange implements NamedEntity {

	public Datatype(final String theIri) {
		super(theIri);
	}

	@Override
	public String name() {
		return getName();
	}
}
