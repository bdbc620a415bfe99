package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.NodeVisitor;
import com.clarkparsia.stardog.icv.TermPredicate;
import com.google.common.base.Predicate;

/**
 * Predicate which accepts only the class axioms and the property axioms.
 */
public class AxiomConstraintFilter extends NodeVisitor<Boolean> implements Predicate<Axiom> {

	/**
	 * The axioms that ICV takes as constraints
	 */
	private static final Predicate<Axiom> CONSTRAINT_AXIOMS = new TermPredicate();

	@Override
	protected Boolean defaultVisit(Node node) {
		// Every axiom but declarations and assertions about individuals; every other node type
		// yields false.
		return node instanceof Axiom && CONSTRAINT_AXIOMS.apply((Axiom) node);
	}

	/**
	 * @see com.google.common.base.Predicate#apply(java.lang.Object)
	 */
	@Override
	public boolean apply(Axiom theInput) {
		return theInput.accept(this);
	}
}
