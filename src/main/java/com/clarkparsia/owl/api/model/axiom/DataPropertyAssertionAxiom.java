/*
 * Asserts that a subject has a data value for a property, stored as three ordered arguments.
 */
package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.expression.DataValue;
import com.clarkparsia.owl.api.model.expression.Individual;

/**
 * <p>The subject has the value for the data property.</p>
 */
public class DataPropertyAssertionAxiom extends Axiom {

	/**
	 * The order property, subject, value fixes slots 0, 1 and 2, which the getters below read by
	 * index; reordering here breaks their casts.
	 */
	public DataPropertyAssertionAxiom(final DataPropertyExpression theProperty, final Individual theSubject, final DataValue theValue) {
		super(theProperty, theSubject, theValue);
	}

	public DataPropertyExpression getProperty() {
		return (DataPropertyExpression) getArgument(0);
	}

	public Individual getSubject() {
		return (Individual) getArgument(1);
	}

	public DataValue getValue() {
		return (DataValue) getArgument(2);
	}
}
