/*
 * Ties the text-match predicate to its plan and its evaluation. The planner gets a
 * SearchNodeBuilder from newBuilder, which builds SearchPlanNode instances. Later, translate turns
 * such a node, together with the index reader, the search connection and the input solution, into
 * a SearchOperator. The function and its nodes share the single MATCH URI, so getProperty and
 * getURI always report the same predicate. Each node can copy itself and hand out a new
 * SearchNodeBuilder, which keeps the builder kind and node kind paired.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;

import org.openrdf.model.URI;

/**
 * The full-text search property function: a pattern such as {@code ( ?o ?score ) textMatch ( 'query' 0.5 10 )} is
 * answered from the search index by a {@link SearchOperator}, which binds the matching literal, optionally its score,
 * and the context of each hit.
 */
final class WaldoPropertyFunction implements PropertyFunction {

	/** The text-match property */
	static final URI MATCH = StardogValueFactory.instance().createURI(Searchable.MATCH_PREDICATE);

	@Override
	public URI getProperty() {
		return MATCH;
	}

	@Override
	public PropertyFunctionNodeBuilder newBuilder() {
		return new SearchNodeBuilder();
	}

	/**
	 * Fails with TranslateException when the database has no search index to search.
	 */
	@Override
	public Operator translate(final IndexReader theReader, final ReasonerConnection theReasoner,
	                          final SearchIndexConnection theSearchConn, final PropertyFunctionPlanNode theNode,
	                          final Solution theInput) throws TranslateException {
		// A null connection means the database has no search index. The check turns that into a
		// translation error instead of handing null to the operator.
		if (theSearchConn == null) {
			throw new TranslateException("Full-text search is not enabled for this database");
		}

		return new SearchOperator(theReader, theSearchConn, theNode, theInput);
	}

	/**
	 * Node builder for text-match patterns.
	 */
	private static final class SearchNodeBuilder extends AbstractPropertyFunctionNodeBuilder<SearchPlanNode> {

		/**
		 * The predicate-variable set is always empty, because the predicate is the fixed MATCH URI
		 * and never a variable. The assured set is the union of the subject and context variables:
		 * subject vars {1, 2} with context var {3} give {1, 2, 3}. Object variables are left out
		 * of that set, since they carry the query arguments.
		 */
		@Override
		protected SearchPlanNode createNode(final ImmutableSet<Integer> theSubjectVars,
		                                    final ImmutableSet<Integer> theObjectVars,
		                                    final ImmutableSet<Integer> theContextVars,
		                                    final ImmutableSet<Integer> theAllVars) {
			// The objects are the search arguments; every hit binds the subjects and the unbound context.
			return new SearchPlanNode(mSubjects, mObjects, mContext, mActiveGraphs, mCost, mCardinality,
			                          theSubjectVars, ImmutableSet.<Integer>of(), theObjectVars, theContextVars,
			                          Sets.union(theSubjectVars, theContextVars).immutableCopy(), theAllVars);
		}
	}

	/**
	 * Plan node of a text-match pattern.
	 */
	private static final class SearchPlanNode extends AbstractPropertyFunctionPlanNode {

		SearchPlanNode(final List<Variable> theSubjects, final List<Variable> theObjects,
		               final Variable theContext, final long[] theGraphs, final double theCost, final double theCardinality,
		               final ImmutableSet<Integer> theSubjectVars, final ImmutableSet<Integer> thePredicateVars,
		               final ImmutableSet<Integer> theObjectVars, final ImmutableSet<Integer> theContextVars,
		               final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
			super(theSubjects, theObjects, theContext, theGraphs, theCost, theCardinality, theSubjectVars,
			      thePredicateVars, theObjectVars, theContextVars, theAssuredVars, theAllVars);
		}

		@Override
		public URI getURI() {
			return MATCH;
		}

		/**
		 * Limits equality to SearchPlanNode instances, so a node of another property function with
		 * the same variables is not equal to this one.
		 */
		@Override
		protected boolean canEquals(final Object theOther) {
			return theOther instanceof SearchPlanNode;
		}

		/**
		 * Every field is passed through unchanged, including cost, cardinality and the named
		 * graphs.
		 */
		@Override
		public SearchPlanNode copy() {
			return new SearchPlanNode(getSubjects(), getObjects(), getContext(), getNamedGraphs(), getCost(),
			                          getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(),
			                          getContextVars(), getAssuredVars(), getAllVars());
		}

		/**
		 * Rebuilding a node through this builder produces another SearchPlanNode, not some other
		 * property function's node.
		 */
		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			return new SearchNodeBuilder();
		}
	}
}
