package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The data property is functional.</p>
 */
public class FunctionalDataPropertyAxiom extends Axiom {

	public FunctionalDataPropertyAxiom(final DataPropertyExpression theProperty) {
		super(theProperty);
	}

	public DataPropertyExpression getProperty() {
		return (DataPropertyExpression) getArgument(0);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
