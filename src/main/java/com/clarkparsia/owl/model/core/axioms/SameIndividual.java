/*
 * Its one argument is a set of individuals, copied immutably by Node, so equal sets give equal
 * axioms whatever their order.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.Individual;
import java.util.Set;

/**
 * <p>The individuals are the same.</p>
 */
public class SameIndividual extends Axiom {

	public SameIndividual(final Set<Individual> theIndividuals) {
		super(theIndividuals);
	}

	@SuppressWarnings("unchecked")
	public Set<Individual> getIndividuals() {
		return (Set<Individual>) getArgument(0);
	}
}
