package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>No two of the classes share an instance.</p>
 */
public class DisjointClassesAxiom extends Axiom {

	public DisjointClassesAxiom(final Set<ClassExpression> theClasses) {
		super(theClasses);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getClasses() {
		return (Set<ClassExpression>) getArgument(0);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
