/*
 * Names an object property by its IRI string, as an Entity.
 */
package com.clarkparsia.owl.model.core.terms;

/**
 * <p>An object property.</p>
 */
public final class ObjectProperty extends Entity {

	public ObjectProperty(final String theUri) {
		super(theUri);
	}
}
