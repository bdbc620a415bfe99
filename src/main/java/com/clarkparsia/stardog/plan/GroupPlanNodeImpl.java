/*
 * Defines a GROUP plan node and its builder. The visible variables are the union of the group
 * variables and the aggregate keys. That union is both the assured set and the all-variables set,
 * and each positional set is the argument's set restricted to it. The copy constructor shares the
 * immutable group-variable list and copies each aggregate. Equality and hashing add the group
 * variables and the aggregates to the base.
 */
package com.clarkparsia.stardog.plan;

import java.util.Map;

import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * Groups the solutions of its argument by the group variables and computes the aggregates of each
 * group. Only the group variables and the aggregate variables are visible above it.
 */
final class GroupPlanNodeImpl extends AbstractUnaryPlanNode implements GroupPlanNode {
	private final ImmutableList<Integer> mGroupVars;

	private final ImmutableMap<Integer, Aggregate> mAggregates;

	/**
	 * Delegates to the private constructor so that the union can be computed once and passed as an
	 * argument, since Java allows no statement before the super call.
	 */
	GroupPlanNodeImpl(final PlanNode theArg, final ImmutableList<Integer> theGroupVars, final ImmutableMap<Integer, Aggregate> theAggregates,
	                  final double theCost, final double theCardinality) {
		this(theArg, theGroupVars, theAggregates, theCost, theCardinality,
		     ImmutableSet.<Integer>builder().addAll(theGroupVars).addAll(theAggregates.keySet()).build());
	}

	private GroupPlanNodeImpl(final PlanNode theArg, final ImmutableList<Integer> theGroupVars, final ImmutableMap<Integer, Aggregate> theAggregates,
	                          final double theCost, final double theCardinality, final ImmutableSet<Integer> theVars) {
		// Sets.intersection returns a live view, so immutableCopy freezes it. Example: argument
		// subject vars {1,3}, group vars [1] and aggregate key 7 give visible {1,7}, subject vars
		// {1}, and assured and all vars {1,7}.
		super(theArg, theCost, theCardinality, Sets.intersection(theArg.getSubjectVars(), theVars).immutableCopy(),
		      Sets.intersection(theArg.getPredicateVars(), theVars).immutableCopy(),
		      Sets.intersection(theArg.getObjectVars(), theVars).immutableCopy(),
		      Sets.intersection(theArg.getContextVars(), theVars).immutableCopy(), theVars, theVars);
		mGroupVars = theGroupVars;
		mAggregates = theAggregates;
	}

	private GroupPlanNodeImpl(final GroupPlanNodeImpl theNode) {
		super(theNode);
		// The list is immutable, so sharing it is enough; each aggregate is copied through copy(),
		// and its result is cast back to Aggregate.
		mGroupVars = theNode.mGroupVars;
		ImmutableMap.Builder<Integer, Aggregate> aBuilder = ImmutableMap.builder();
		for (Map.Entry<Integer, Aggregate> aEntry : theNode.mAggregates.entrySet()) {
			aBuilder.put(aEntry.getKey(), (Aggregate) aEntry.getValue().copy());
		}
		mAggregates = aBuilder.build();
	}

	@Override
	public ImmutableList<Integer> getGroupVars() {
		return mGroupVars;
	}

	@Override
	public ImmutableMap<Integer, Aggregate> getAggregates() {
		return mAggregates;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Group;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public GroupPlanNode copy() {
		return new GroupPlanNodeImpl(this);
	}

	@Override
	public GroupPlanNodeBuilder toBuilder() {
		// by and withAggregates copy the collections into the builder, which takes the same
		// argument instance together with this node's cost and cardinality.
		return new GroupPlanNodeBuilderImpl().by(mGroupVars).withAggregates(mAggregates).arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof GroupPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Group-variable order counts: [1,2] and [2,1] are unequal lists.
		return super.equals(theObj) && Objects.equal(mGroupVars, ((GroupPlanNodeImpl) theObj).mGroupVars)
		       && Objects.equal(mAggregates, ((GroupPlanNodeImpl) theObj).mAggregates);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + Objects.hashCode(mGroupVars, mAggregates);
	}

	@Override
	public String toString() {
		return "Group(by=" + mGroupVars + " aggregates=" + mAggregates + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class GroupPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<GroupPlanNode> implements GroupPlanNodeBuilder {
		/**
		 * The defaults are empty, so a node built without by or withAggregates has no visible
		 * variables and every variable set is empty.
		 */
		private ImmutableList<Integer> mGroupVars = ImmutableList.of();

		private ImmutableMap<Integer, Aggregate> mAggregates = ImmutableMap.of();

		@Override
		public GroupPlanNodeBuilder by(final Iterable<Integer> theGroupVars) {
			// Replaces any earlier group variables instead of adding to them; the list keeps
			// duplicates, which only the set built in the constructor collapses, so [2,2] still
			// yields visible {2}.
			mGroupVars = ImmutableList.copyOf(theGroupVars);
			return this;
		}

		@Override
		public GroupPlanNodeBuilder withAggregates(final Map<Integer, Aggregate> theAggregates) {
			// Replaces the whole aggregate map, keeping its iteration order.
			mAggregates = ImmutableMap.copyOf(theAggregates);
			return this;
		}

		@Override
		public ImmutableList<Integer> getGroupVars() {
			return mGroupVars;
		}

		@Override
		public ImmutableMap<Integer, Aggregate> getAggregates() {
			return mAggregates;
		}

		@Override
		public GroupPlanNodeBuilder arg(final PlanNode theArg) {
			setArg(theArg);
			return this;
		}

		@Override
		public GroupPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public GroupPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		protected GroupPlanNode createNode() {
			// Builds from the collections and values last set; copying into immutable collections
			// took place in by and withAggregates.
			return new GroupPlanNodeImpl(mArg, mGroupVars, mAggregates, mCost, mCardinality);
		}
	}
}
