/*
 * Binary plan node; Costs always visits both sides, sums their costs and sets cardinality to left
 * minus right, at least 1.
 */
package com.clarkparsia.stardog.plan;

/**
 * <p>Minus node, subtracts one tree of bindings from another.</p>
 */
public interface MinusPlanNode extends BinaryPlanNode {

	public interface MinusPlanNodeBuilder extends BinaryPlanNodeBuilder<MinusPlanNode> {

		MinusPlanNodeBuilder left(PlanNode left);
		MinusPlanNodeBuilder right(PlanNode right);

		MinusPlanNodeBuilder cardinality(double cardinality);

		MinusPlanNodeBuilder cost(double cost);
	}

	MinusPlanNodeBuilder toBuilder();

	MinusPlanNode copy();

}
