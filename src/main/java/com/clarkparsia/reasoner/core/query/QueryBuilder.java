/*
 * Collects atoms in call order in one mutable list and hands them to a new Query on build.
 */
package com.clarkparsia.reasoner.core.query;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Builds a {@link Query} from its atoms, in order.</p>
 */
public final class QueryBuilder {

	private final List<Axiom> mAtoms = Lists.newArrayList();

	private QueryBuilder() {
	}

	public static QueryBuilder create() {
		return new QueryBuilder();
	}

	public QueryBuilder atom(final Axiom theAtom) {
		mAtoms.add(theAtom);
		return this;
	}

	public QueryBuilder atoms(final Iterable<Axiom> theAtoms) {
		Iterables.addAll(mAtoms, theAtoms);
		return this;
	}

	/**
	 * Query copies the list, so atoms added after build do not change a query already built.
	 */
	public Query build() {
		return new Query(mAtoms);
	}
}
