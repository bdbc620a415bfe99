package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.List;
import java.util.Set;

/**
 * <p>Turns queries of the query model into query clauses.</p>
 */
final class BlackoutUtilities {

	private BlackoutUtilities() {
	}

	/**
	 * The query clause of a select query: its head is the query head over the answer variables, in
	 * the given order, and its body the atoms of the query. The query model exposes only the select
	 * variables of a query, not its atoms, so the query is rejected rather than turned into a clause
	 * that every individual answers.
	 *
	 * @param theQuery the query
	 * @param theAnswerVars the answer variables, in the order of the head arguments
	 * @return the query clauses
	 * @throws InvalidQueryException if the query cannot be clausified
	 */
	static Set<Clause> clausify(final SelectQuery theQuery, final List<Variable> theAnswerVars) throws InvalidQueryException {
		throw new InvalidQueryException("The atoms of the query are not available: " + theQuery);
	}
}
