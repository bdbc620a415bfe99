package com.clarkparsia.owl.model.core.terms;

/**
 * <p>An IRI whose kind (class, property or individual) is not known.</p>
 */
public final class Iri extends Entity {

	public Iri(final String theUri) {
		super(theUri);
	}
}
