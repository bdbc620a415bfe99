package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.Expression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>Declares an entity.</p>
 */
public class DeclarationAxiom extends Axiom {

	public DeclarationAxiom(final Expression theEntity) {
		super(theEntity);
	}

	public Expression getEntity() {
		return (Expression) getArgument(0);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
