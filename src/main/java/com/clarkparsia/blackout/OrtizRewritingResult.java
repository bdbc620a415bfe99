package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.List;
import java.util.Set;

/**
 * <p>The rewriting of a select query: the i-th argument of each query head answers the i-th answer
 * variable of the query.</p>
 */
public final class OrtizRewritingResult extends RewritingResult {

	public OrtizRewritingResult(final SelectQuery theQuery, final List<Variable> theAnswerVariables, final Set<Clause> theClauses) {
		super(theClauses);
	}
}
