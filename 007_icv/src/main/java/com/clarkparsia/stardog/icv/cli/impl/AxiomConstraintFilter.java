package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.a.b.b.c.A;
import com.clarkparsia.a.b.b.c.L;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.NodeVisitor;
import com.google.common.base.Predicate;

/**
 * Predicate which accepts only the nodes of type L or A.
 */
public class AxiomConstraintFilter extends NodeVisitor<Boolean> implements Predicate<Axiom> {

	@Override
	protected Boolean defaultVisit(Node node) {
		// Uses instanceof, so subclasses of L or A are accepted too; every other node type yields
		// false.
		return node instanceof L || node instanceof A;
	}

	/**
	 * @see com.google.common.base.Predicate#apply(java.lang.Object)
	 */
	@Override
	public boolean apply(Axiom theInput) {
		return theInput.a(this);
	}
}
