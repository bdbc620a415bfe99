/*
 * Predicate that keeps axioms other than declarations and five kinds of individual assertion; for
 * example, a ClassAssertion is rejected while an axiom of any other type passes. It extends
 * NodeVisitor of Boolean but decides only through the instanceof checks in apply.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.owl.model.core.axioms.DifferentIndividuals;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.SameIndividual;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.google.common.base.Predicate;

/**
 * Accepts every term that is neither a {@link Declaration} nor an assertion about individuals.
 */
public class TermPredicate extends com.clarkparsia.owl.model.core.NodeVisitor<Boolean> implements Predicate<Axiom> {
	@Override
	public boolean apply(final Axiom theInput) {
		return !(theInput instanceof Declaration) && !isAssertion(theInput);
	}

	private static boolean isAssertion(final Axiom theInput) {
		// Subtypes of these five types also count as assertions, since instanceof matches them.
		return theInput instanceof ClassAssertion || theInput instanceof ObjectPropertyAssertion || theInput instanceof DataPropertyAssertion
		       || theInput instanceof SameIndividual || theInput instanceof DifferentIndividuals;
	}
}
