package com.clarkparsia.owl.kb.query;

import com.clarkparsia.reasoner.core.query.Query;

/**
 * <p>A query made of axioms, possibly with variables; without variables it asks whether the axioms
 * are entailed.</p>
 */
public final class AxiomQuery {

	private final Query mQuery;

	AxiomQuery(final Query theQuery) {
		mQuery = theQuery;
	}

	/**
	 * @return the query of the reasoner's model this one stands for
	 */
	public Query getQuery() {
		return mQuery;
	}

	@Override
	public String toString() {
		return mQuery.toString();
	}
}
