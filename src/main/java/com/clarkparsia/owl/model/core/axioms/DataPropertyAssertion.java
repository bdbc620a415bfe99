/*
 * States that a subject has a literal value for a data property. The arguments are stored as
 * property, subject, value, and each getter casts its position back.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.DataProperty;
import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.terms.Literal;
import com.clarkparsia.owl.model.core.NodeVisitor;

/**
 * <p>The subject has the value for the data property.</p>
 */
public class DataPropertyAssertion extends Axiom {

	public DataPropertyAssertion(final DataProperty theProperty, final Individual theSubject, final Literal theValue) {
		super(theProperty, theSubject, theValue);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}

	public Individual getSubject() {
		return (Individual) getArgument(1);
	}

	public Literal getValue() {
		return (Literal) getArgument(2);
	}

	/**
	 * Without this override, a visitor that overrides only visit(DataPropertyAssertion) would
	 * never be called for this axiom.
	 */
	@Override
	public <R> R accept(final NodeVisitor<R> theVisitor) {
		return theVisitor.visit(this);
	}
}
