package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;

import org.openrdf.model.URI;

/**
 * Node builder for the direct subclass and direct subproperty property functions. The built node
 * only carries the property URI; {@link DirectOperator} does the evaluation.
 */
final class DirectNodeBuilder extends AbstractPropertyFunctionNodeBuilder<DirectNodeBuilder.DirectPlanNode> {

	private final URI mProperty;

	DirectNodeBuilder(final URI theProperty) {
		mProperty = theProperty;
	}

	@Override
	protected DirectPlanNode createNode(final ImmutableSet<Integer> theSubjectVars,
	                                    final ImmutableSet<Integer> theObjectVars,
	                                    final ImmutableSet<Integer> theContextVars,
	                                    final ImmutableSet<Integer> theAllVars) {
		// Subject and object variables are both bound by every result, so both are assured.
		return new DirectPlanNode(mProperty, mSubjects, mObjects, mContext, mActiveGraphs, mCost, mCardinality,
		                          theSubjectVars, ImmutableSet.<Integer>of(), theObjectVars, theContextVars,
		                          Sets.union(theSubjectVars, theObjectVars).immutableCopy(), theAllVars);
	}

	/**
	 * Plan node of a direct subclass or subproperty pattern.
	 */
	static final class DirectPlanNode extends AbstractPropertyFunctionPlanNode {

		private final URI mProperty;

		DirectPlanNode(final URI theProperty, final List<Variable> theSubjects, final List<Variable> theObjects,
		               final Variable theContext, final long[] theGraphs, final double theCost, final double theCardinality,
		               final ImmutableSet<Integer> theSubjectVars, final ImmutableSet<Integer> thePredicateVars,
		               final ImmutableSet<Integer> theObjectVars, final ImmutableSet<Integer> theContextVars,
		               final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
			super(theSubjects, theObjects, theContext, theGraphs, theCost, theCardinality, theSubjectVars,
			      thePredicateVars, theObjectVars, theContextVars, theAssuredVars, theAllVars);
			mProperty = theProperty;
		}

		@Override
		public URI getURI() {
			return mProperty;
		}

		@Override
		protected boolean canEquals(final Object theOther) {
			return theOther instanceof DirectPlanNode;
		}

		@Override
		public DirectPlanNode copy() {
			return new DirectPlanNode(mProperty, getSubjects(), getObjects(), getContext(), getNamedGraphs(), getCost(),
			                          getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(),
			                          getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			return new DirectNodeBuilder(mProperty);
		}
	}
}
