package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>An individual known by a blank node id; its name is the id.</p>
 */
public final class AnonymousIndividual extends Individual implements NamedEntity {

	public AnonymousIndividual(final String theId) {
		super(theId);
	}

	@Override
	public String name() {
		return getName();
	}

	@Override
	public String toString() {
		return "_:" + getName();
	}
}
