package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;

/**
 * <p>Every instance of the sub class is an instance of the super class.</p>
 */
public class SubClassOf extends Axiom {

	public SubClassOf(final ClassExpression theSubClass, final ClassExpression theSuperClass) {
		super(theSubClass, theSuperClass);
	}

	public ClassExpression getSubClass() {
		return (ClassExpression) getArgument(0);
	}

	public ClassExpression getSuperClass() {
		return (ClassExpression) getArgument(1);
	}
}
