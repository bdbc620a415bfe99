/*
 * Its only argument is the set of individuals, which the base class copies into an immutable set,
 * so equality ignores element order.
 */
package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.expression.Individual;
import java.util.Set;

/**
 * <p>The individuals are pairwise different.</p>
 */
public class DifferentIndividualsAxiom extends Axiom {

	public DifferentIndividualsAxiom(final Set<Individual> theIndividuals) {
		super(theIndividuals);
	}

	@SuppressWarnings("unchecked")
	public Set<Individual> getIndividuals() {
		return (Set<Individual>) getArgument(0);
	}
}
