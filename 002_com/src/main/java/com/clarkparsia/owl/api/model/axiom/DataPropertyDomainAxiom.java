package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>The domain of the data property.</p>
 */
public class DataPropertyDomainAxiom extends Axiom {

	public DataPropertyDomainAxiom(final DataPropertyExpression theProperty, final ClassExpression theDomain) {
		super(theProperty, theDomain);
	}

	public DataPropertyExpression getProperty() {
		return (DataPropertyExpression) getArgument(0);
	}

	public ClassExpression getDomain() {
		return (ClassExpression) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
