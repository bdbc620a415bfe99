/*
 * Collects axioms into a query builder of the reasoner, one atom for each call to axiom, and wraps
 * the built query in an AxiomQuery. Calls can be chained, because axiom returns this.
 */
package com.clarkparsia.owl.kb.query;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.query.QueryBuilder;

/**
 * <p>Builds an {@link AxiomQuery} from its axioms.</p>
 */
public final class AxiomQueryBuilder {

	/**
	 * Each instance owns its own underlying builder, so axioms from separate create calls never
	 * mix.
	 */
	private final QueryBuilder mBuilder = QueryBuilder.create();

	private AxiomQueryBuilder() {
	}

	public static AxiomQueryBuilder create() {
		return new AxiomQueryBuilder();
	}

	public AxiomQueryBuilder axiom(final Axiom theAxiom) {
		mBuilder.atom(theAxiom);
		return this;
	}

	public AxiomQuery build() {
		return new AxiomQuery(mBuilder.build());
	}
}
