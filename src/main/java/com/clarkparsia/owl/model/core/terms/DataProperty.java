/*
 * Names a data property by its IRI string, as an Entity.
 */
package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A data property.</p>
 */
public final class DataProperty extends Entity {

	public DataProperty(final String theUri) {
		super(theUri);
	}
}
