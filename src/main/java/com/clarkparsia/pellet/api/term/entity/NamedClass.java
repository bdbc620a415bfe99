package com.clarkparsia.pellet.api.term.entity;

/**
 * <p>The entity of a class.</p>
 */
public final class NamedClass extends AbstractNamedTerm implements Entity {

	public NamedClass(final String theName) {
		super(theName);
	}
}
