package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.DataProperty;

/**
 * <p>Every subject has at most one value of the data property.</p>
 */
public class FunctionalDataProperty extends Axiom {

	public FunctionalDataProperty(final DataProperty theProperty) {
		super(theProperty);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}
}
