package com.clarkparsia.owl.kb.syntax.expr;

import com.clarkparsia.reasoner.core.model.Expressions;
import com.clarkparsia.reasoner.core.model.axiom.Axiom;

/**
 * <p>A named data property, with the axiom stating that it is functional.</p>
 */
public final class DataPropertyExpression extends Expression {

	public DataPropertyExpression(final String theIri) {
		super(theIri);
	}

	public Axiom getFunctionalAxiom() {
		return Expressions.dataProperty(getIri()).functional();
	}
}
