/*
 * A single-argument axiom on an object property. It equals another axiom only when that one is
 * also transitive and names an equal property.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>The property is transitive.</p>
 */
public class TransitiveObjectProperty extends Axiom {

	public TransitiveObjectProperty(final ObjectProperty theProperty) {
		super(theProperty);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}
}
