package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The sub property implies the super property.</p>
 */
public class SubObjectPropertyOfAxiom extends Axiom {

	public SubObjectPropertyOfAxiom(final ObjectPropertyExpression theSubProperty, final ObjectPropertyExpression theSuperProperty) {
		super(theSubProperty, theSuperProperty);
	}

	public ObjectPropertyExpression getSubProperty() {
		return (ObjectPropertyExpression) getArgument(0);
	}

	public ObjectPropertyExpression getSuperProperty() {
		return (ObjectPropertyExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
