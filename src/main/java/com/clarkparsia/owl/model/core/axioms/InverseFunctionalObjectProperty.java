package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>Every value of the property has at most one subject.</p>
 */
public class InverseFunctionalObjectProperty extends Axiom {

	public InverseFunctionalObjectProperty(final ObjectProperty theProperty) {
		super(theProperty);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}
}
