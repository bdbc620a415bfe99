/*
 * A join plan node that combines two argument plans and keeps a join type, an outer type, an
 * optional filter condition and a join key. Its variable sets are built at construction from both
 * arguments' sets. The one exception is the assured set, which an outer join takes only from its
 * required side. Nodes do not change after construction: copy() gives a copy whose condition is
 * copied, and toBuilder() passes every field back into the nested builder. The builder starts as a
 * hash inner join with no condition and NO_JOIN_KEY.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * Joins the solutions of its two arguments; an outer join keeps the solutions of the required side
 * that have no match on the optional side.
 */
final class JoinPlanNodeImpl extends AbstractBinaryPlanNode implements JoinPlanNode {
	/**
	 * How the join is evaluated, for example Hash, Merge or Loop; with a join key it decides the
	 * sort type.
	 */
	private final JoinType mJoinType;

	/**
	 * None, LeftOuter or RightOuter; it chooses where the assured variables come from and what
	 * isOuter and isRightOuter report.
	 */
	private final OuterType mOuterType;

	/**
	 * Optional join condition, null when there is none; the copy constructor, equals and toString
	 * all accept null.
	 */
	private final ValueProvider mCondition;

	/**
	 * Column the join is keyed on, or NO_JOIN_KEY when there is none.
	 */
	private final int mJoinKey;

	JoinPlanNodeImpl(final PlanNode theLeft, final PlanNode theRight, final JoinType theJoinType, final OuterType theOuterType,
	                 final ValueProvider theCondition, final int theJoinKey, final double theCost, final double theCardinality) {
		// Only the required side of an outer join keeps its assured variables, because its
		// unmatched solutions leave the optional side unbound. For example, with left assured
		// {1,2} and right {3}, an inner join assures {1,2,3} and a left outer join assures {1,2}.
		// Every other set is the plain union, so both arguments must be non-null here.
		super(theLeft, theRight, theCost, theCardinality, union(theLeft.getSubjectVars(), theRight.getSubjectVars()),
		      union(theLeft.getPredicateVars(), theRight.getPredicateVars()), union(theLeft.getObjectVars(), theRight.getObjectVars()),
		      union(theLeft.getContextVars(), theRight.getContextVars()),
		      theOuterType == OuterType.LeftOuter ? theLeft.getAssuredVars()
		                                          : theOuterType == OuterType.RightOuter ? theRight.getAssuredVars()
		                                                                                 : union(theLeft.getAssuredVars(), theRight.getAssuredVars()),
		      union(theLeft.getAllVars(), theRight.getAllVars()));
		mJoinType = theJoinType;
		mOuterType = theOuterType;
		mCondition = theCondition;
		mJoinKey = theJoinKey;
	}

	private JoinPlanNodeImpl(final JoinPlanNodeImpl theNode) {
		super(theNode);
		mJoinType = theNode.mJoinType;
		mOuterType = theNode.mOuterType;
		// The condition is duplicated through its own copy(), and a null condition stays null.
		mCondition = theNode.mCondition == null ? null : theNode.mCondition.copy();
		mJoinKey = theNode.mJoinKey;
	}

	/**
	 * Guava's Sets.union is a live view, so immutableCopy takes a fixed snapshot of it. Left
	 * elements come first, followed by right elements not already present; for example, {1,2} and
	 * {2,3} give {1,2,3}.
	 */
	static ImmutableSet<Integer> union(final ImmutableSet<Integer> theLeft, final ImmutableSet<Integer> theRight) {
		return Sets.union(theLeft, theRight).immutableCopy();
	}

	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public JoinType getJoinType() {
		return mJoinType;
	}

	@Override
	public boolean isOuter() {
		return mOuterType != OuterType.None;
	}

	@Override
	public boolean isRightOuter() {
		return mOuterType == OuterType.RightOuter;
	}

	@Override
	public OuterType getOuterType() {
		return mOuterType;
	}

	@Override
	public ValueProvider getCondition() {
		return mCondition;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Join;
	}

	/**
	 * A merge join returns its solutions ordered by the join key; the other joins keep the order of
	 * the side they iterate, the left one.
	 */
	@Override
	public SortType getSortType() {
		// A merge join with NO_JOIN_KEY has no key to sort on, so it falls through to the left
		// order like the other joins.
		if (mJoinType == JoinType.Merge && mJoinKey != NO_JOIN_KEY) {
			return new SortType(mJoinKey);
		}
		return getLeft().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public JoinPlanNode copy() {
		return new JoinPlanNodeImpl(this);
	}

	@Override
	public JoinNodeBuilder toBuilder() {
		// Every field is carried over; the argument nodes and the condition are passed as they
		// are, not copied.
		return new JoinNodeBuilderImpl().left(getLeft()).right(getRight()).joinType(mJoinType).outer(mOuterType)
		                                .condition(mCondition).joinKey(mJoinKey).cost(getCost()).cardinality(getCardinality());
	}

	/**
	 * The equals below casts theObj to this class once super.equals has returned true.
	 */
	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof JoinPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (!super.equals(theObj)) {
			return false;
		}
		JoinPlanNodeImpl aOther = (JoinPlanNodeImpl) theObj;
		// The condition is compared null-safely with Objects.equal.
		return mJoinType == aOther.mJoinType && mOuterType == aOther.mOuterType && mJoinKey == aOther.mJoinKey
		       && Objects.equal(mCondition, aOther.mCondition);
	}

	@Override
	public int hashCode() {
		// The condition is left out of the hash but is included in equals; equal nodes still hash
		// alike.
		return super.hashCode() + Objects.hashCode(mJoinType, mOuterType, mJoinKey);
	}

	@Override
	public String toString() {
		return mJoinType + "Join(" + (mOuterType != OuterType.None ? mOuterType + " " : "") + "key=" + mJoinKey
		       + (mCondition != null ? " " + mCondition : "") + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class JoinNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<JoinPlanNode> implements JoinNodeBuilder {
		private JoinType mJoinType = JoinType.Hash;

		private OuterType mOuterType = OuterType.None;

		private ValueProvider mCondition;

		private int mJoinKey = NO_JOIN_KEY;

		@Override
		public JoinNodeBuilder left(final PlanNode theLeft) {
			setLeft(theLeft);
			return this;
		}

		@Override
		public JoinNodeBuilder right(final PlanNode theRight) {
			setRight(theRight);
			return this;
		}

		@Override
		public JoinNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public JoinNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		public JoinNodeBuilder merge() {
			return joinType(JoinType.Merge);
		}

		@Override
		public JoinNodeBuilder hash() {
			return joinType(JoinType.Hash);
		}

		@Override
		public JoinNodeBuilder loop() {
			return joinType(JoinType.Loop);
		}

		@Override
		public JoinNodeBuilder leftOuter() {
			return outer(OuterType.LeftOuter);
		}

		@Override
		public JoinNodeBuilder rightOuter() {
			return outer(OuterType.RightOuter);
		}

		@Override
		public JoinNodeBuilder condition(final ValueProvider theCondition) {
			mCondition = theCondition;
			return this;
		}

		@Override
		public JoinNodeBuilder outer(final OuterType theOuterType) {
			// A null outer type is stored as None, so nodes from this builder never carry a null
			// outer type.
			mOuterType = theOuterType == null ? OuterType.None : theOuterType;
			return this;
		}

		@Override
		public JoinNodeBuilder joinType(final JoinType theJoinType) {
			mJoinType = theJoinType;
			return this;
		}

		@Override
		public JoinNodeBuilder joinKey(final int theJoinKey) {
			mJoinKey = theJoinKey;
			return this;
		}

		@Override
		public boolean isRightOuter() {
			return mOuterType == OuterType.RightOuter;
		}

		@Override
		public ValueProvider getCondition() {
			return mCondition;
		}

		@Override
		public boolean isOuter() {
			return mOuterType != OuterType.None;
		}

		@Override
		public JoinType getJoinType() {
			return mJoinType;
		}

		@Override
		public int getJoinKey() {
			return mJoinKey;
		}

		@Override
		protected JoinPlanNode createNode() {
			// The left and right arguments must already be set, because the node constructor reads
			// their variable sets.
			return new JoinPlanNodeImpl(mLeft, mRight, mJoinType, mOuterType, mCondition, mJoinKey, mCost, mCardinality);
		}
	}
}
