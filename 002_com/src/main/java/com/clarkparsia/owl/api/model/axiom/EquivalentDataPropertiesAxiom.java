package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>The data properties are equivalent.</p>
 */
public class EquivalentDataPropertiesAxiom extends Axiom {

	public EquivalentDataPropertiesAxiom(final Set<DataPropertyExpression> theProperties) {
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
