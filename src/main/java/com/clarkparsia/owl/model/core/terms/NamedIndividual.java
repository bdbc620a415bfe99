package com.clarkparsia.owl.model.core.terms;

/**
 * <p>An individual named by an IRI.</p>
 */
public final class NamedIndividual extends Entity implements Individual {

	public NamedIndividual(final String theUri) {
		super(theUri);
	}
}
