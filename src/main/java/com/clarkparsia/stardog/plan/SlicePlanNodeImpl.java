/*
 * Describes a plan node for OFFSET/LIMIT over a single argument. It takes every variable set of
 * the argument unchanged, because dropping solutions binds nothing new. A node is built either
 * directly or through the nested builder, whose offset starts at 0 and limit at NO_LIMIT.
 * toBuilder turns a node back into a builder holding the same offset, limit, argument, cost and
 * cardinality.
 */
package com.clarkparsia.stardog.plan;

/**
 * Skips {@link #getOffset()} solutions of its argument and returns at most {@link #getLimit()} of the rest.
 */
final class SlicePlanNodeImpl extends AbstractUnaryPlanNode implements SlicePlanNode {
	private final long mOffset;

	private final long mLimit;

	SlicePlanNodeImpl(final PlanNode theArg, final long theOffset, final long theLimit, final double theCost, final double theCardinality) {
		// The six variable sets are read from the argument once, at construction.
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
		mOffset = theOffset;
		mLimit = theLimit;
	}

	private SlicePlanNodeImpl(final SlicePlanNodeImpl theNode) {
		super(theNode);
		mOffset = theNode.mOffset;
		mLimit = theNode.mLimit;
	}

	@Override
	public boolean hasLimit() {
		return mLimit != NO_LIMIT;
	}

	@Override
	public long getOffset() {
		return mOffset;
	}

	@Override
	public long getLimit() {
		return mLimit;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Slice;
	}

	@Override
	public SortType getSortType() {
		// Skipping and truncating keep the order of the argument, so the sort type is the
		// argument's.
		return getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SlicePlanNode copy() {
		return new SlicePlanNodeImpl(this);
	}

	@Override
	public SlicePlanNodeBuilder toBuilder() {
		return new SlicePlanNodeBuilderImpl().offset(mOffset).limit(mLimit).setArg(getArg()).setCost(getCost()).setCardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof SlicePlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		// The casts run only after super.equals has returned true, because && stops at the first
		// false.
		return super.equals(theObj) && mOffset == ((SlicePlanNodeImpl) theObj).mOffset && mLimit == ((SlicePlanNodeImpl) theObj).mLimit;
	}

	@Override
	public int hashCode() {
		// For example, offset 10 and limit 5 add 31 * 10 + 5 = 315 to the base hash; the long sum
		// is truncated to int.
		return super.hashCode() + (int) (31 * mOffset + mLimit);
	}

	@Override
	public String toString() {
		return "Slice(offset=" + mOffset + ", limit=" + mLimit + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	/**
	 * Each setter returns this typed as SlicePlanNodeBuilder, so calls chain as in toBuilder.
	 */
	static final class SlicePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SlicePlanNode> implements SlicePlanNodeBuilder {
		private long mOffset = 0;

		private long mLimit = NO_LIMIT;

		@Override
		public SlicePlanNodeBuilder offset(final long theOffset) {
			mOffset = theOffset;
			return this;
		}

		@Override
		public SlicePlanNodeBuilder limit(final long theLimit) {
			mLimit = theLimit;
			return this;
		}

		@Override
		public SlicePlanNodeBuilder setCost(final double theCost) {
			super.setCost(theCost);
			return this;
		}

		@Override
		public SlicePlanNodeBuilder setCardinality(final double theCardinality) {
			super.setCardinality(theCardinality);
			return this;
		}

		@Override
		public SlicePlanNodeBuilder setArg(final PlanNode theArg) {
			super.setArg(theArg);
			return this;
		}

		@Override
		public SlicePlanNodeBuilder arg(final PlanNode theArg) {
			// Another name for setArg.
			return setArg(theArg);
		}

		@Override
		public boolean hasLimit() {
			return mLimit != NO_LIMIT;
		}

		@Override
		public long getOffset() {
			return mOffset;
		}

		@Override
		public long getLimit() {
			return mLimit;
		}

		@Override
		protected SlicePlanNode createNode() {
			return new SlicePlanNodeImpl(mArg, mOffset, mLimit, mCost, mCardinality);
		}
	}
}
