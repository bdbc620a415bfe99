/*
 * Holds two object properties with the sub property first. Reversing the arguments gives an
 * unequal axiom, and with no accept override, visitors handle it in defaultVisit.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>The sub property implies the super property.</p>
 */
public class SubObjectPropertyOf extends Axiom {

	public SubObjectPropertyOf(final ObjectProperty theSubProperty, final ObjectProperty theSuperProperty) {
		super(theSubProperty, theSuperProperty);
	}

	public ObjectProperty getSubProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public ObjectProperty getSuperProperty() {
		return (ObjectProperty) getArgument(1);
	}
}
