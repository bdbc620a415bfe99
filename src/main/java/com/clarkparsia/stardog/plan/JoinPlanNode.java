package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.plan.filter.ValueProvider;

public interface JoinPlanNode extends BinaryPlanNode {

	/**
	 * Special join key value that indicates a join does not have particular join key
	 */
	int NO_JOIN_KEY = -1;

	/**
	 * Setters return the join builder so chained calls keep its type.
	 */
	interface JoinNodeBuilder extends BinaryPlanNodeBuilder<JoinPlanNode> {
		JoinNodeBuilder left(PlanNode left);

		JoinNodeBuilder right(PlanNode right);

		JoinNodeBuilder cardinality(double cardinality);

		JoinNodeBuilder cost(double cost);

		/**
		 * merge, hash and loop choose the JoinType that Costs uses to pick a cost formula.
		 */
		JoinNodeBuilder merge();

		JoinNodeBuilder hash();

		JoinNodeBuilder loop();

		/**
		 * Sets the join type to a left optional join
		 */
		JoinNodeBuilder leftOuter();

		/**
		 * Sets the join type to a right optional join
		 */
		JoinNodeBuilder rightOuter();

		JoinNodeBuilder condition(ValueProvider condition);

		JoinNodeBuilder outer(OuterType outerType);

		JoinNodeBuilder joinType(JoinType joinType);

		/**
		 * Pass NO_JOIN_KEY (-1) when the join has no particular key.
		 */
		JoinNodeBuilder joinKey(int joinKey);

		boolean isRightOuter();

		ValueProvider getCondition();

		boolean isOuter();

		JoinType getJoinType();

		int getJoinKey();
	}

	JoinNodeBuilder toBuilder();

	JoinPlanNode copy();

	/**
	 * NO_JOIN_KEY (-1) when the join has no particular key.
	 */
	int getJoinKey();

	/**
	 * Get the join type for this join node
	 * @return the join type
	 */
	JoinType getJoinType();

	/**
	 * Check to see if this join is an outer join, i.e. is optional
	 * Optional joins ensure that the results on one side of the join are always present, extending the bindings for
	 * a page with results from the other side if those results are available and leaving the bindings unbound
	 * if the results are not available for some page.
	 * In stardog terms, the right tree binding set is always optional, that is the join has at least one binding
	 * set but can be extended with the right tree bindings, iff they exist.
	 *
	 * @return true if the join is optional
	 */
	boolean isOuter();

	/**
	 * Check to see if this join is a right outer join, i.e. the left hand side is optional (the right hand side is
	 * required).
	 *
	 * @return true if the join is a right outer join
	 */
	boolean isRightOuter();

	/**
	 * Describes which side of the join is optional.
	 */
	OuterType getOuterType();

	ValueProvider getCondition();
}
