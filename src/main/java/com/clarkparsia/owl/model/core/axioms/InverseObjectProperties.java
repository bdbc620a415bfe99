/*
 * Holds two object properties in the order first, second. Equality compares them by position, so
 * swapping the two gives an axiom that is not equal.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>The two properties are inverses of each other.</p>
 */
public class InverseObjectProperties extends Axiom {

	public InverseObjectProperties(final ObjectProperty theFirst, final ObjectProperty theSecond) {
		super(theFirst, theSecond);
	}

	public ObjectProperty getFirst() {
		return (ObjectProperty) getArgument(0);
	}

	public ObjectProperty getSecond() {
		return (ObjectProperty) getArgument(1);
	}
}
