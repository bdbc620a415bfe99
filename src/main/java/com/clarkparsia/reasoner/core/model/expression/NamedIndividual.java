package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>An individual named by an IRI.</p>
 */
public final class NamedIndividual extends Individual implements NamedEntity {

	public NamedIndividual(final String theIri) {
		super(theIri);
	}

	@Override
	public String name() {
		return getName();
	}
}
