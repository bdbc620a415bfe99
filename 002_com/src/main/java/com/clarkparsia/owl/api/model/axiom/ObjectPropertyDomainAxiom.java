package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The domain of the property.</p>
 */
public class ObjectPropertyDomainAxiom extends Axiom {

	public ObjectPropertyDomainAxiom(final ObjectPropertyExpression theProperty, final ClassExpression theDomain) {
		super(theProperty, theDomain);
	}

	public ObjectPropertyExpression getProperty() {
		return (ObjectPropertyExpression) getArgument(0);
	}

	public ClassExpression getDomain() {
		return (ClassExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
