package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>No two of the properties relate the same pair.</p>
 */
public class DisjointObjectPropertiesAxiom extends Axiom {

	public DisjointObjectPropertiesAxiom(final Set<ObjectPropertyExpression> theProperties) {
		super(theProperties);
	}

	@SuppressWarnings("unchecked")
	public Set<ObjectPropertyExpression> getProperties() {
		return (Set<ObjectPropertyExpression>) getArgument(0);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
