package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * <p>The rewriting of a select query. The answer variables of the query are kept in order; the
 * i-th argument of each query head answers the i-th of them.</p>
 */
public final class OrtizRewritingResult extends RewritingResult {

	private final SelectQuery mQuery;

	private final List<Variable> mAnswerVariables;

	public OrtizRewritingResult(final SelectQuery theQuery, final List<Variable> theAnswerVariables, final Set<Clause> theClauses) {
		super(theClauses);
		mQuery = theQuery;
		mAnswerVariables = ImmutableList.copyOf(theAnswerVariables);
	}

	public SelectQuery getQuery() {
		return mQuery;
	}
}
