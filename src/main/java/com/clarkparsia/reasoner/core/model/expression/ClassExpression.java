/*
 * Gives class terms builders that wrap them into two-argument axioms, with this term first and the
 * given one second.
 */
package com.clarkparsia.reasoner.core.model.expression;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;

/**
 * <p>A class term: a named class or a class variable, with builders of the axioms about it.</p>
 */
public abstract class ClassExpression extends Expression {

	protected ClassExpression(final String theName) {
		super(theName);
	}

	/**
	 * Order matters: a.subClassOf(b) gives SUB_OF(a, b), and KnowledgeBase reads argument 0 as the
	 * sub.
	 */
	public Axiom subClassOf(final ClassExpression theSuper) {
		return new Axiom(AxiomType.SUB_OF, this, theSuper);
	}

	public Axiom directSubClassOf(final ClassExpression theSuper) {
		return new Axiom(AxiomType.DIRECT_SUB_OF, this, theSuper);
	}

	public Axiom strictSubClassOf(final ClassExpression theSuper) {
		return new Axiom(AxiomType.STRICT_SUB_OF, this, theSuper);
	}

	/**
	 * Arguments keep their order, so DISJOINT(a, b) and DISJOINT(b, a) are unequal axioms.
	 */
	public Axiom disjointWith(final ClassExpression theOther) {
		return new Axiom(AxiomType.DISJOINT, this, theOther);
	}

	public Axiom equivalentTo(final ClassExpression theOther) {
		return new Axiom(AxiomType.EQUIVALENT, this, theOther);
	}
}
