package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A class named by an IRI.</p>
 */
public final class NamedClass extends Entity implements ClassExpression {

	public NamedClass(final String theUri) {
		super(theUri);
	}
}
