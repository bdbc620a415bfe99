package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A datatype, such as xsd:string.</p>
 */
public final class Datatype extends Entity {

	public Datatype(final String theUri) {
		super(theUri);
	}
}
