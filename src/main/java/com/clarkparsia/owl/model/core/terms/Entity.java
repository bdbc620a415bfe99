package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A term named by an IRI: a class, property, datatype, named individual, or an IRI whose kind is not known.</p>
 */
public abstract class Entity extends Term {

	protected Entity(final String theUri) {
		super(theUri);
	}

	public String getUri() {
		return (String) getArgument(0);
	}

	@Override
	public String toString() {
		return "<" + getUri() + ">";
	}
}
