/*
 * Its one argument is a set of individuals. Node stores it as an immutable copy, so equality
 * ignores the order of the caller's set and any later changes to it.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.Individual;
import java.util.Set;

/**
 * <p>The individuals are pairwise different.</p>
 */
public class DifferentIndividuals extends Axiom {

	public DifferentIndividuals(final Set<Individual> theIndividuals) {
		super(theIndividuals);
	}

	@SuppressWarnings("unchecked")
	public Set<Individual> getIndividuals() {
		return (Set<Individual>) getArgument(0);
	}
}
