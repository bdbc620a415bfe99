package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.openrdf.model.URI;

/**
 * Property function of the ICV marker pattern (see {@link ICV#QUERY_FORMAT}): {@code ?x <ICV.ID> <ICV.ID>} binds
 * {@code ?x} to the id of {@link ICV#ID}, through an {@link ICVIdOperator}.
 */
final class ICVIdPropertyFunction implements PropertyFunction {

	@Override
	public URI getProperty() {
		return ICV.ID;
	}

	@Override
	public PropertyFunctionNodeBuilder newBuilder() {
		return new ICVIdNodeBuilder();
	}

	@Override
	public Operator translate(final IndexReader theReader, final ReasonerConnection theReasoner,
	                          final SearchIndexConnection theSearchConn, final PropertyFunctionPlanNode theNode,
	                          final Solution theInput) throws TranslateException {
		return new ICVIdOperator(theReader, theNode, theInput);
	}

	/**
	 * Node builder for marker patterns.
	 */
	private static final class ICVIdNodeBuilder extends AbstractPropertyFunctionNodeBuilder<ICVIdPlanNode> {

		@Override
		protected ICVIdPlanNode createNode(final ImmutableSet<Integer> theSubjectVars,
		                                   final ImmutableSet<Integer> theObjectVars,
		                                   final ImmutableSet<Integer> theContextVars,
		                                   final ImmutableSet<Integer> theAllVars) {
			// the subject is always bound by the operator
			return new ICVIdPlanNode(mSubjects, mObjects, mContext, mActiveGraphs, mCost, mCardinality,
			                         theSubjectVars, ImmutableSet.<Integer>of(), theObjectVars, theContextVars,
			                         theSubjectVars, theAllVars);
		}
	}

	/**
	 * Plan node of a marker pattern.
	 */
	private static final class ICVIdPlanNode extends AbstractPropertyFunctionPlanNode {

		ICVIdPlanNode(final List<Variable> theSubjects, final List<Variable> theObjects,
		              final Variable theContext, final long[] theGraphs, final double theCost, final double theCardinality,
		              final ImmutableSet<Integer> theSubjectVars, final ImmutableSet<Integer> thePredicateVars,
		              final ImmutableSet<Integer> theObjectVars, final ImmutableSet<Integer> theContextVars,
		              final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
			super(theSubjects, theObjects, theContext, theGraphs, theCost, theCardinality, theSubjectVars,
			      thePredicateVars, theObjectVars, theContextVars, theAssuredVars, theAllVars);
		}

		@Override
		public URI getURI() {
			return ICV.ID;
		}

		@Override
		protected boolean canEquals(final Object theOther) {
			return theOther instanceof ICVIdPlanNode;
		}

		@Override
		public ICVIdPlanNode copy() {
			return new ICVIdPlanNode(getSubjects(), getObjects(), getContext(), getNamedGraphs(), getCost(),
			                         getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(),
			                         getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			return new ICVIdNodeBuilder();
		}
	}
}
