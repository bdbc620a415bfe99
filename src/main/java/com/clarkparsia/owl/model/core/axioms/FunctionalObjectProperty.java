package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>Every subject has at most one value of the property.</p>
 */
public class FunctionalObjectProperty extends Axiom {

	public FunctionalObjectProperty(final ObjectProperty theProperty) {
		super(theProperty);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}
}
