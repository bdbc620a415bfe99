/*
 * States that an individual is an instance of a class expression. The arguments are stored in the
 * order class, individual, and each getter casts its position back. accept is overridden, so
 * visitors reach visit(ClassAssertion) rather than defaultVisit.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.NodeVisitor;

/**
 * <p>The individual is an instance of the class.</p>
 */
public class ClassAssertion extends Axiom {

	public ClassAssertion(final ClassExpression theClassExpression, final Individual theIndividual) {
		super(theClassExpression, theIndividual);
	}

	public ClassExpression getClassExpression() {
		return (ClassExpression) getArgument(0);
	}

	public Individual getIndividual() {
		return (Individual) getArgument(1);
	}

	@Override
	public <R> R accept(final NodeVisitor<R> theVisitor) {
		return theVisitor.visit(this);
	}
}
