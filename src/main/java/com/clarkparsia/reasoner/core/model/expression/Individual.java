package com.clarkparsia.reasoner.core.model.expression;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;

/**
 * <p>An individual term: a named or anonymous individual or a variable over individuals, with builders
 * of the assertions about it.</p>
 */
public abstract class Individual extends NodeTerm {

	protected Individual(final String theName) {
		super(theName);
	}

	public Axiom type(final ClassExpression theClass) {
		return new Axiom(AxiomType.TYPE, this, theClass);
	}

	public Axiom directType(final ClassExpression theClass) {
		return new Axiom(AxiomType.DIRECT_TYPE, this, theClass);
	}

	public Axiom objectPropertyValue(final ObjectPropertyExpression theProperty, final Individual theObject) {
		return new Axiom(AxiomType.PROPERTY_VALUE, this, theProperty, theObject);
	}

	public Axiom dataPropertyValue(final DataPropertyExpression theProperty, final LiteralTerm theValue) {
		return new Axiom(AxiomType.PROPERTY_VALUE, this, theProperty, theValue);
	}
}
