package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.DataProperty;
import com.clarkparsia.owl.model.core.terms.Datatype;

/**
 * <p>Every value of the data property is in the datatype.</p>
 */
public class DataPropertyRange extends Axiom {

	public DataPropertyRange(final DataProperty theProperty, final Datatype theRange) {
		super(theProperty, theRange);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}

	public Datatype getRange() {
		return (Datatype) getArgument(1);
	}
}
