package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.owl.model.core.axioms.DifferentIndividuals;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.SameIndividual;
import com.clarkparsia.owl.model.core.NodeVisitor;
import com.google.common.base.Predicate;

/**
 * Predicate which accepts only the class axioms and the property axioms.
 */
public class AxiomConstraintFilter extends NodeVisitor<Boolean> implements Predicate<Axiom> {

	@Override
	protected Boolean defaultVisit(Node node) {
		// Every axiom but declarations and assertions about individuals; every other node type
		// yields false.
		return node instanceof Axiom && !(node instanceof Declaration)
		       && !(node instanceof ClassAssertion) && !(node instanceof ObjectPropertyAssertion) && !(node instanceof DataPropertyAssertion)
		       && !(node instanceof SameIndividual) && !(node instanceof DifferentIndividuals);
	}

	/**
	 * @see com.google.common.base.Predicate#apply(java.lang.Object)
	 */
	@Override
	public boolean apply(Axiom theInput) {
		return theInput.accept(this);
	}
}
