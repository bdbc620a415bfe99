/*
 * Orders two data properties as sub, then super. Equality compares positions, so swapping them
 * gives a different axiom; visitors see it only through defaultVisit.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.DataProperty;

/**
 * <p>The sub property implies the super property.</p>
 */
public class SubDataPropertyOf extends Axiom {

	public SubDataPropertyOf(final DataProperty theSubProperty, final DataProperty theSuperProperty) {
		super(theSubProperty, theSuperProperty);
	}

	public DataProperty getSubProperty() {
		return (DataProperty) getArgument(0);
	}

	public DataProperty getSuperProperty() {
		return (DataProperty) getArgument(1);
	}
}
