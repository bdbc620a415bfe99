/*
 * Gives data property terms builders that put this term first in each axiom, followed by the other
 * term if there is one.
 */
package com.clarkparsia.reasoner.core.model.expression;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;

/**
 * <p>A data property term: a named data property or a variable over them, with builders of the
 * axioms about it.</p>
 */
public abstract class DataPropertyExpression extends Expression {

	protected DataPropertyExpression(final String theName) {
		super(theName);
	}

	/**
	 * Between two DataProperty terms this feeds the data property taxonomy in KnowledgeBase; with
	 * a DataVariable on either side, KnowledgeBase skips it.
	 */
	public Axiom subPropertyOf(final DataPropertyExpression theSuper) {
		return new Axiom(AxiomType.SUB_OF, this, theSuper);
	}

	public Axiom directSubPropertyOf(final DataPropertyExpression theSuper) {
		return new Axiom(AxiomType.DIRECT_SUB_OF, this, theSuper);
	}

	public Axiom strictSubPropertyOf(final DataPropertyExpression theSuper) {
		return new Axiom(AxiomType.STRICT_SUB_OF, this, theSuper);
	}

	public Axiom disjointWith(final DataPropertyExpression theOther) {
		return new Axiom(AxiomType.DISJOINT, this, theOther);
	}

	public Axiom equivalentTo(final DataPropertyExpression theOther) {
		return new Axiom(AxiomType.EQUIVALENT, this, theOther);
	}

	public Axiom domain(final ClassExpression theDomain) {
		return new Axiom(AxiomType.DOMAIN, this, theDomain);
	}

	/**
	 * Takes a DataRange, so both a Datatype and a DatatypeVariable fit.
	 */
	public Axiom range(final DataRange theRange) {
		return new Axiom(AxiomType.RANGE, this, theRange);
	}

	/**
	 * The axiom has only one argument, so code that reads getArgument(1) must not be applied to
	 * it.
	 */
	public Axiom functional() {
		return new Axiom(AxiomType.FUNCTIONAL, this);
	}
}
