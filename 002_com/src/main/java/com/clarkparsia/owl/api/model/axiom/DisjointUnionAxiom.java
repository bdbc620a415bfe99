package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>The class is the union of the pairwise disjoint classes.</p>
 */
public class DisjointUnionAxiom extends Axiom {

	public DisjointUnionAxiom(final ClassExpression theClassExpression, final Set<ClassExpression> theClasses) {
		super(theClassExpression, theClasses);
	}

	public ClassExpression getClassExpression() {
		return (ClassExpression) getArgument(0);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getClasses() {
		return (Set<ClassExpression>) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
