/*
 * Relates a subject individual to an object individual by an object property.
 */
package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.Individual;
import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;

/**
 * <p>The subject is related to the object by the property.</p>
 */
public class ObjectPropertyAssertionAxiom extends Axiom {

	/**
	 * The order property, subject, object fixes slots 0, 1 and 2 for the getters below. Swapping
	 * subject and object yields a different, unequal axiom.
	 */
	public ObjectPropertyAssertionAxiom(final ObjectPropertyExpression theProperty, final Individual theSubject, final Individual theObject) {
		super(theProperty, theSubject, theObject);
	}

	public ObjectPropertyExpression getProperty() {
		return (ObjectPropertyExpression) getArgument(0);
	}

	public Individual getSubject() {
		return (Individual) getArgument(1);
	}

	public Individual getObject() {
		return (Individual) getArgument(2);
	}
}
