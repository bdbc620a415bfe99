/*
 * Gathers head arguments and body atoms through chained setters; build then makes a clause headed
 * by the query head over those arguments.
 */
package com.clarkparsia.blackout;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * <p>Builds query clauses: the head is the query head over the answer arguments.</p>
 */
public final class QueryBuilder {

	private final List<Term> mHeadArgs = Lists.newArrayList();

	private final List<Term> mBody = Lists.newArrayList();

	private QueryBuilder() {
	}

	public static QueryBuilder newQuery() {
		return new QueryBuilder();
	}

	public QueryBuilder headArgs(final Term... theArgs) {
		return headArgs(Arrays.asList(theArgs));
	}

	public QueryBuilder headArgs(final Iterable<? extends Term> theArgs) {
		// Clearing first makes each call replace the arguments rather than append, so headArgs(a)
		// then headArgs(b) leaves only b.
		mHeadArgs.clear();
		Iterables.addAll(mHeadArgs, theArgs);
		return this;
	}

	public QueryBuilder body(final Term... theBody) {
		return body(Arrays.asList(theBody));
	}

	public QueryBuilder body(final Iterable<? extends Term> theBody) {
		mBody.clear();
		Iterables.addAll(mBody, theBody);
		return this;
	}

	/**
	 * Nothing is reset here, so building again gives a clause from the same arguments and body.
	 */
	public Clause build() {
		return ClauseBuilder.newClause().head(TermFactory.queryHead(mHeadArgs)).body(mBody).buildClause();
	}
}
