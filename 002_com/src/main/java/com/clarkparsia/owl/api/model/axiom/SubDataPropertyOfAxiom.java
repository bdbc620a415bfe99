package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The sub property implies the super property.</p>
 */
public class SubDataPropertyOfAxiom extends Axiom {

	public SubDataPropertyOfAxiom(final DataPropertyExpression theSubProperty, final DataPropertyExpression theSuperProperty) {
		super(theSubProperty, theSuperProperty);
	}

	public DataPropertyExpression getSubProperty() {
		return (DataPropertyExpression) getArgument(0);
	}

	public DataPropertyExpression getSuperProperty() {
		return (DataPropertyExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
