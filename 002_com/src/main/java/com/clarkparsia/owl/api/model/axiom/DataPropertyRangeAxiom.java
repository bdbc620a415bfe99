package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The range (datatype IRI) of the data property.</p>
 */
public class DataPropertyRangeAxiom extends Axiom {

	public DataPropertyRangeAxiom(final DataPropertyExpression theProperty, final String theRange) {
		super(theProperty, theRange);
	}

	public DataPropertyExpression getProperty() {
		return (DataPropertyExpression) getArgument(0);
	}

	public String getRange() {
		return (String) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
