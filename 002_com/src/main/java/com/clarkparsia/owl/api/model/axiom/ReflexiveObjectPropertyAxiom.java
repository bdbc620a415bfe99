package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The property is reflexive.</p>
 */
public class ReflexiveObjectPropertyAxiom extends Axiom {

	public ReflexiveObjectPropertyAxiom(final ObjectPropertyExpression theProperty) {
		super(theProperty);
	}

	public ObjectPropertyExpression getProperty() {
		return (ObjectPropertyExpression) getArgument(0);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
