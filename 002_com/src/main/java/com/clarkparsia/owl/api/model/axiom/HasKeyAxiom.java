package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.Expression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>The instances of the class are identified by their values of the properties.</p>
 */
public class HasKeyAxiom extends Axiom {

	public HasKeyAxiom(final ClassExpression theClassExpression, final Set<Expression> theProperties) {
		super(theClassExpression, theProperties);
	}

	public ClassExpression getClassExpression() {
		return (ClassExpression) getArgument(0);
	}

	@SuppressWarnings("unchecked")
	public Set<Expression> getProperties() {
		return (Set<Expression>) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
