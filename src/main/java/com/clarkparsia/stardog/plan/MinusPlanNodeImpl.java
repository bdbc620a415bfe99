/*
 * A binary MINUS node whose variable sets and sort order all come from the left argument. The
 * right argument is only used to remove solutions. It has no fields of its own, so copy(), equals
 * and hashCode depend only on the base class, with canEquals limiting matches to this class. The
 * nested builder passes left, right, cost and cardinality straight to the constructor.
 */
package com.clarkparsia.stardog.plan;

/**
 * Removes from the left solutions those compatible with a right solution that shares a bound
 * variable with them (SPARQL MINUS). Only the variables of the left side are visible above it.
 */
final class MinusPlanNodeImpl extends AbstractBinaryPlanNode implements MinusPlanNode {

	MinusPlanNodeImpl(final PlanNode theLeft, final PlanNode theRight, final double theCost, final double theCardinality) {
		// The right side's variables are never bound in the output. For example, with left {1,2}
		// and right {2,3}, every set of this node is taken from the left, so all vars are {1,2}.
		super(theLeft, theRight, theCost, theCardinality, theLeft.getSubjectVars(), theLeft.getPredicateVars(), theLeft.getObjectVars(),
		      theLeft.getContextVars(), theLeft.getAssuredVars(), theLeft.getAllVars());
	}

	private MinusPlanNodeImpl(final MinusPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public SortType getSortType() {
		// Solutions are only removed from the left stream, so the left order is kept.
		return getLeft().getSortType();
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Minus;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public MinusPlanNode copy() {
		return new MinusPlanNodeImpl(this);
	}

	@Override
	public MinusPlanNodeBuilder toBuilder() {
		return new MinusPlanNodeBuilderImpl().left(getLeft()).right(getRight()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof MinusPlanNodeImpl;
	}

	@Override
	public String toString() {
		return "Minus(card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class MinusPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<MinusPlanNode> implements MinusPlanNodeBuilder {
		@Override
		public MinusPlanNodeBuilder left(final PlanNode theLeft) {
			setLeft(theLeft);
			return this;
		}

		@Override
		public MinusPlanNodeBuilder right(final PlanNode theRight) {
			setRight(theRight);
			return this;
		}

		@Override
		public MinusPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public MinusPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		protected MinusPlanNode createNode() {
			// The left argument must be set, because the constructor reads its variable sets.
			return new MinusPlanNodeImpl(mLeft, mRight, mCost, mCardinality);
		}
	}
}
