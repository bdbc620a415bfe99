package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The two properties are inverses.</p>
 */
public class InverseObjectPropertiesAxiom extends Axiom {

	public InverseObjectPropertiesAxiom(final ObjectPropertyExpression theFirst, final ObjectPropertyExpression theSecond) {
		super(theFirst, theSecond);
	}

	public ObjectPropertyExpression getFirst() {
		return (ObjectPropertyExpression) getArgument(0);
	}

	public ObjectPropertyExpression getSecond() {
		return (ObjectPropertyExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
