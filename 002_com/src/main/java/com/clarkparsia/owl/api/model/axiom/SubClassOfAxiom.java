package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>Every instance of the sub class is one of the super class.</p>
 */
public class SubClassOfAxiom extends Axiom {

	public SubClassOfAxiom(final ClassExpression theSubClass, final ClassExpression theSuperClass) {
		super(theSubClass, theSuperClass);
	}

	public ClassExpression getSubClass() {
		return (ClassExpression) getArgument(0);
	}

	public ClassExpression getSuperClass() {
		return (ClassExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
