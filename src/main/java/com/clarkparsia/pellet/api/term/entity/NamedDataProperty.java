package com.clarkparsia.pellet.api.term.entity;

/**
 * <p>The entity of a data property.</p>
 */
public final class NamedDataProperty extends AbstractNamedTerm implements Entity {

	public NamedDataProperty(final String theName) {
		super(theName);
	}
}
