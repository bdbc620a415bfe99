package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A blank node standing for an individual.</p>
 */
public final class AnonymousIndividual extends Term implements Individual {

	public AnonymousIndividual(final String theId) {
		super(theId);
	}

	public String getId() {
		return (String) getArgument(0);
	}

	@Override
	public String toString() {
		return "_:" + getId();
	}
}
