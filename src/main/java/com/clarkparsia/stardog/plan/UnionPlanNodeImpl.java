/*
 * Describes a plan node for UNION over two arguments. Each variable-position set is the union of
 * both sides' sets. Only the variables assured on both sides stay assured, because each result
 * solution comes from just one side. The sort type is whatever the caller passes, not derived from
 * the arguments; the builder starts unsorted.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.collect.Sets;

/**
 * Returns the solutions of both arguments. A sorted union merges two arguments sorted the same way
 * and keeps that order.
 */
final class UnionPlanNodeImpl extends AbstractBinaryPlanNode implements UnionPlanNode {
	private final SortType mSortType;

	UnionPlanNodeImpl(final PlanNode theLeft, final PlanNode theRight, final SortType theSortType, final double theCost, final double theCardinality) {
		super(theLeft, theRight, theCost, theCardinality, JoinPlanNodeImpl.union(theLeft.getSubjectVars(), theRight.getSubjectVars()),
		      JoinPlanNodeImpl.union(theLeft.getPredicateVars(), theRight.getPredicateVars()),
		      JoinPlanNodeImpl.union(theLeft.getObjectVars(), theRight.getObjectVars()),
		      JoinPlanNodeImpl.union(theLeft.getContextVars(), theRight.getContextVars()),
		      Sets.intersection(theLeft.getAssuredVars(), theRight.getAssuredVars()).immutableCopy(),
		      JoinPlanNodeImpl.union(theLeft.getAllVars(), theRight.getAllVars()));
		mSortType = theSortType;
	}

	private UnionPlanNodeImpl(final UnionPlanNodeImpl theNode) {
		super(theNode);
		mSortType = theNode.mSortType;
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Union;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnionPlanNode copy() {
		return new UnionPlanNodeImpl(this);
	}

	@Override
	public UnionPlanNodeBuilder toBuilder() {
		// Cost and cardinality are set as separate statements rather than in the chain.
		UnionPlanNodeBuilder aBuilder = new UnionPlanNodeBuilderImpl().left(getLeft()).right(getRight()).sort(mSortType);
		aBuilder.setCost(getCost());
		aBuilder.setCardinality(getCardinality());
		return aBuilder;
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof UnionPlanNodeImpl;
	}

	@Override
	public String toString() {
		// For example, an unsorted union prints as "Union(card=... cost=...)", while a sorted one
		// also shows its sort type.
		return "Union(" + (mSortType.isSorted() ? "sorted " + mSortType + " " : "") + "card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class UnionPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<UnionPlanNode> implements UnionPlanNodeBuilder {
		UnionPlanNodeBuilderImpl() {
			mSortType = SortType.UNSORTED;
		}

		@Override
		public UnionPlanNodeBuilder left(final PlanNode theLeft) {
			setLeft(theLeft);
			return this;
		}

		@Override
		public UnionPlanNodeBuilder right(final PlanNode theRight) {
			setRight(theRight);
			return this;
		}

		@Override
		public UnionPlanNodeBuilder sort(final SortType theType) {
			// A null sort type becomes UNSORTED, so a node built through this builder never holds
			// null.
			mSortType = theType == null ? SortType.UNSORTED : theType;
			return this;
		}

		@Override
		public UnionPlanNodeBuilder unsort() {
			return sort(SortType.UNSORTED);
		}

		@Override
		protected UnionPlanNode createNode() {
			return new UnionPlanNodeImpl(mLeft, mRight, mSortType, mCost, mCardinality);
		}
	}
}
