/*
 * Enumerated class of individuals; the whole set is stored as a single argument, and
 * getIndividuals casts it back without a check.
 */
package com.clarkparsia.owl.model.core.terms;

import java.util.Set;

/**
 * <p>The class of exactly the given individuals.</p>
 */
public class ObjectOneOf extends Term implements ClassExpression {

	public ObjectOneOf(final Set<Individual> theIndividuals) {
		super(theIndividuals);
	}

	@SuppressWarnings("unchecked")
	public Set<Individual> getIndividuals() {
		return (Set<Individual>) getArgument(0);
	}
}
