package com.clarkparsia.pellet.api.term.entity;

/**
 * <p>The entity of an object property.</p>
 */
public final class NamedObjectProperty extends AbstractNamedTerm implements Entity {

	public NamedObjectProperty(final String theName) {
		super(theName);
	}
}
