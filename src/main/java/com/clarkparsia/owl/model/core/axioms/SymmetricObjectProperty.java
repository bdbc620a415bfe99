/*
 * Its only argument is one object property. With no accept override, visitors handle this axiom in
 * defaultVisit.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>The property is symmetric.</p>
 */
public class SymmetricObjectProperty extends Axiom {

	public SymmetricObjectProperty(final ObjectProperty theProperty) {
		super(theProperty);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}
}
