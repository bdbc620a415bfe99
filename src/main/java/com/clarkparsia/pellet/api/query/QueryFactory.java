/*
 * Entry points for building queries: the select, describe and construct methods pass their
 * arguments to the matching builder's static factory and return a QueryBuilder, while ask builds
 * its query directly by setting a body on a new AskQueryImpl. The construct overloads first turn
 * their axioms into a Set before delegating.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.AskQueryImpl;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * <p>
 * Describes an object that is responsible dynamically creating query objects.
 * </p>
 */
public class QueryFactory {

	/**
	 * Private constructor because this is just a helper class.
	 */
	private QueryFactory() { }

	public static QueryBuilder<SelectQuery> select(final Variable... theSelectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelect(theSelectVars);
	}

	public static QueryBuilder<SelectQuery> select(final Iterable<Variable> theSelectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelect(theSelectVars);
	}

	public static QueryBuilder<SelectQuery> selectDistinct(final Variable... theSelectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelectDistinct(theSelectVars);
	}

	public static QueryBuilder<SelectQuery> selectDistinct(final Iterable<Variable> theSelectVars) throws IllegalArgumentException {
		return SelectQueryBuilder.createSelectDistinct(theSelectVars);
	}

	public static QueryBuilder<SelectQuery> selectAll() {
		return SelectQueryBuilder.createSelectAll();
	}

	public static QueryBuilder<SelectQuery> selectDistinctAll() {
		return SelectQueryBuilder.createSelectDistinctAll();
	}

	public static QueryBuilder<DescribeQuery> describe(final Entity... theSelectEntities) {
		return DescribeQueryBuilder.createDescribe(theSelectEntities);
	}

	public static QueryBuilder<DescribeQuery> describeAll() {
		return DescribeQueryBuilder.createDescribeAll();
	}

	/**
	 * Unlike the other query kinds, no builder step follows; the body is set at once, so the
	 * returned query is complete.
	 */
	public static AskQuery ask(final QueryAtom theAtom) {
		AskQuery aQuery = new AskQueryImpl();
		aQuery.setBody(theAtom);
		return aQuery;
	}

	/**
	 * The atoms are joined into one conjunction by TermFactory.queryAnd and passed to the
	 * single-atom overload, so atoms A and B give a query whose body is the conjunction of A and
	 * B.
	 */
	public static AskQuery ask(QueryAtom... theAtoms) {
		return ask(TermFactory.queryAnd(theAtoms));
	}

	public static QueryBuilder<ConstructQuery> construct(final Axiom theAxioms) {
		// Guava's ImmutableSet.of throws NullPointerException for a null axiom.
		return ConstructQueryBuilder.createConstruct(ImmutableSet.of(theAxioms));
	}

	public static QueryBuilder<ConstructQuery> construct(final Axiom... theAxioms) {
		// copyOf drops duplicates, so passing the same axiom twice gives a one-element set; it
		// also rejects null elements.
		return ConstructQueryBuilder.createConstruct(ImmutableSet.copyOf(theAxioms));
	}

	public static QueryBuilder<ConstructQuery> construct(final Set<Axiom> theAxioms) {
		// The caller's set is handed on as is, without the copying done by the other overloads.
		return ConstructQueryBuilder.createConstruct(theAxioms);
	}
}
