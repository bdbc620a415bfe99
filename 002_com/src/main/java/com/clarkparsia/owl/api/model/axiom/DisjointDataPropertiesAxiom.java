package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>No two of the data properties relate the same pair.</p>
 */
public class DisjointDataPropertiesAxiom extends Axiom {

	public DisjointDataPropertiesAxiom(final Set<DataPropertyExpression> theProperties) {
		super(theProperties);
	}

	@SuppressWarnings("unchecked")
	public Set<DataPropertyExpression> getProperties() {
		return (Set<DataPropertyExpression>) getArgument(0);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
