/*
 * Rule atom holding a class expression at argument 0 and an individual at argument 1. The getters
 * cast those slots back by index, so the constructor's argument order must match.
 */
package com.clarkparsia.owl.api.model.atom;

import com.clarkparsia.owl.api.model.AbstractModelObject;
import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.Individual;

/**
 * <p>Rule atom: the individual is of the class.</p>
 */
public class TypeAtom extends AbstractModelObject {

	public TypeAtom(final ClassExpression theClassExpression, final Individual theIndividual) {
		super(theClassExpression, theIndividual);
	}

	public ClassExpression getClassExpression() {
		return (ClassExpression) getArgument(0);
	}

	public Individual getIndividual() {
		return (Individual) getArgument(1);
	}
}
