package com.clarkparsia.stardog.plan;

/**
 * <p>Minus node, subtracts one tree of bindings from another.</p>
 */
public interface MinusPlanNode extends BinaryPlanNode {

	/**
	 * Setters return the minus builder so chained calls keep its type.
	 */
	public interface MinusPlanNodeBuilder extends BinaryPlanNodeBuilder<MinusPlanNode> {

		MinusPlanNodeBuilder left_2(PlanNode left);
		MinusPlanNodeBuilder right_2(PlanNode right);

		MinusPlanNodeBuilder cardinality_2(double cardinality);

		MinusPlanNodeBuilder cost_2(double cost);
	}

	/**
	 * Costs takes left rows minus right rows as this node's cardinality.
	 */
	MinusPlanNodeBuilder toBuilder();

	MinusPlanNode copy();

}
