package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The range of the property.</p>
 */
public class ObjectPropertyRangeAxiom extends Axiom {

	public ObjectPropertyRangeAxiom(final ObjectPropertyExpression theProperty, final ClassExpression theRange) {
		super(theProperty, theRange);
	}

	public ObjectPropertyExpression getProperty() {
		return (ObjectPropertyExpression) getArgument(0);
	}

	public ClassExpression getRange() {
		return (ClassExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
