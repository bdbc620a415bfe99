package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>The classes have the same instances.</p>
 */
public class EquivalentClassesAxiom extends Axiom {

	public EquivalentClassesAxiom(final Set<ClassExpression> theClasses) {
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
