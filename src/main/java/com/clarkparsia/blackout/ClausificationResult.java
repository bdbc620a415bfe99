package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * <p>The clauses of a knowledge base, with the knowledge base they were made from.</p>
 */
public final class ClausificationResult {

	private final KnowledgeBase mKB;

	private final ImmutableSet<Clause> mClauses;

	public ClausificationResult(final KnowledgeBase theKB, final Set<Clause> theClauses) {
		mKB = theKB;
		mClauses = ImmutableSet.copyOf(theClauses);
	}

	public KnowledgeBase getKnowledgeBase() {
		return mKB;
	}

	public Iterable<Clause> getClauses() {
		return mClauses;
	}

	public int size() {
		return mClauses.size();
	}
}
