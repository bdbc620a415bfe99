package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>The result of a rewriting: the rewritten clauses, split into the union of conjunctive
 * queries (the clauses with a query head) and the remaining rules (a datalog program).</p>
 */
public class RewritingResult {

	private final Set<Clause> mClauses;

	private final Set<Clause> mUCQ;

	private final Set<Clause> mRules;

	public RewritingResult(final Set<Clause> theClauses) {
		mClauses = ImmutableSet.copyOf(theClauses);
		final Set<Clause> aUCQ = Sets.newLinkedHashSet(), aRules = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			(aClause.getHead().getType() == TermType.QUERY_HEAD ? aUCQ : aRules).add(aClause);
		}
		mUCQ = ImmutableSet.copyOf(aUCQ);
		mRules = ImmutableSet.copyOf(aRules);
	}

	/**
	 * The query clauses of the rewriting.
	 */
	public Set<Clause> getUCQ() {
		return mUCQ;
	}

	/**
	 * Whether the rewriting is a union of conjunctive queries only.
	 */
	public boolean isUCQ() {
		return mRules.isEmpty();
	}

	@Override
	public String toString() {
		return mClauses.toString();
	}
}
