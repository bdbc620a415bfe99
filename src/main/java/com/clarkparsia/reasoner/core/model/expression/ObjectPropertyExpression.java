/*
 * Gives every object property term builders for the axioms about it. Each builder wraps this term
 * as the first argument of a new Axiom of one type, with the other term, if there is one, as the
 * second. The query engine picks the object property taxonomy because of that first argument's
 * kind, and it reads characteristics from argument 0 alone.
 */
package com.clarkparsia.reasoner.core.model.expression;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;

/**
 * <p>An object property term: a named object property or a variable over them, with builders of the
 * axioms about it.</p>
 */
public abstract class ObjectPropertyExpression extends Expression {

	protected ObjectPropertyExpression(final String theName) {
		super(theName);
	}

	/**
	 * Only the pair this, theOther is recorded; the query engine's Inverse relation adds the
	 * reverse direction itself.
	 */
	public Axiom inverseOf(final ObjectPropertyExpression theOther) {
		return new Axiom(AxiomType.INVERSE, this, theOther);
	}

	public Axiom subPropertyOf(final ObjectPropertyExpression theSuper) {
		return new Axiom(AxiomType.SUB_OF, this, theSuper);
	}

	public Axiom directSubPropertyOf(final ObjectPropertyExpression theSuper) {
		return new Axiom(AxiomType.DIRECT_SUB_OF, this, theSuper);
	}

	public Axiom strictSubPropertyOf(final ObjectPropertyExpression theSuper) {
		return new Axiom(AxiomType.STRICT_SUB_OF, this, theSuper);
	}

	public Axiom disjointWith(final ObjectPropertyExpression theOther) {
		return new Axiom(AxiomType.DISJOINT, this, theOther);
	}

	public Axiom equivalentTo(final ObjectPropertyExpression theOther) {
		return new Axiom(AxiomType.EQUIVALENT, this, theOther);
	}

	/**
	 * Domain and range take class expressions, so for an object property the engine answers both
	 * with classes rather than datatypes.
	 */
	public Axiom domain(final ClassExpression theDomain) {
		return new Axiom(AxiomType.DOMAIN, this, theDomain);
	}

	public Axiom range(final ClassExpression theRange) {
		return new Axiom(AxiomType.RANGE, this, theRange);
	}

	public Axiom functional() {
		return new Axiom(AxiomType.FUNCTIONAL, this);
	}

	public Axiom inverseFunctional() {
		return new Axiom(AxiomType.INVERSE_FUNCTIONAL, this);
	}

	public Axiom symmetric() {
		return new Axiom(AxiomType.SYMMETRIC, this);
	}

	public Axiom asymmetric() {
		return new Axiom(AxiomType.ASYMMETRIC, this);
	}

	public Axiom transitive() {
		return new Axiom(AxiomType.TRANSITIVE, this);
	}

	public Axiom reflexive() {
		return new Axiom(AxiomType.REFLEXIVE, this);
	}

	public Axiom irreflexive() {
		return new Axiom(AxiomType.IRREFLEXIVE, this);
	}
}
