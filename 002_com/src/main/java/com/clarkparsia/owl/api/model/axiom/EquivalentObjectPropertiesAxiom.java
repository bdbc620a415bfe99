package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.Set;

/**
 * <p>The properties are equivalent.</p>
 */
public class EquivalentObjectPropertiesAxiom extends Axiom {

	public EquivalentObjectPropertiesAxiom(final Set<ObjectPropertyExpression> theProperties) {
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
