/*
 * Names an object property by its IRI. Each getter asks the reasoner's model for the property by
 * that IRI and returns the axiom stating one characteristic of it. Nothing is stored or added
 * anywhere: the caller decides where the returned axiom goes, for example into an
 * AxiomQueryBuilder.
 */
package com.clarkparsia.owl.kb.syntax.expr;

import com.clarkparsia.reasoner.core.model.Expressions;
import com.clarkparsia.reasoner.core.model.axiom.Axiom;

/**
 * <p>A named object property, with the axioms stating its characteristics.</p>
 */
public final class ObjectPropertyExpression extends Expression {

	public ObjectPropertyExpression(final String theIri) {
		super(theIri);
	}

	/**
	 * Each characteristic has its own getter, so a caller needing several must collect each axiom
	 * separately.
	 */
	public Axiom getAsymmetricAxiom() {
		return Expressions.objectProperty(getIri()).asymmetric();
	}

	public Axiom getFunctionalAxiom() {
		return Expressions.objectProperty(getIri()).functional();
	}

	public Axiom getInverseFunctionalAxiom() {
		return Expressions.objectProperty(getIri()).inverseFunctional();
	}

	public Axiom getIrreflexiveAxiom() {
		return Expressions.objectProperty(getIri()).irreflexive();
	}

	public Axiom getReflexiveAxiom() {
		return Expressions.objectProperty(getIri()).reflexive();
	}

	public Axiom getSymmetricAxiom() {
		return Expressions.objectProperty(getIri()).symmetric();
	}

	public Axiom getTransitiveAxiom() {
		return Expressions.objectProperty(getIri()).transitive();
	}
}
