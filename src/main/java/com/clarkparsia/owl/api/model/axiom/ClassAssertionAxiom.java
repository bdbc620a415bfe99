/*
 * Asserts an individual's class, with the class expression in slot 0 and the individual in slot 1.
 * Two assertions are equal only when they have the same class and both slots are equal.
 */
package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.Individual;

/**
 * <p>The individual is an instance of the class.</p>
 */
public class ClassAssertionAxiom extends Axiom {

	public ClassAssertionAxiom(final ClassExpression theClassExpression, final Individual theIndividual) {
		super(theClassExpression, theIndividual);
	}

	public ClassExpression getClassExpression() {
		return (ClassExpression) getArgument(0);
	}

	public Individual getIndividual() {
		return (Individual) getArgument(1);
	}
}
