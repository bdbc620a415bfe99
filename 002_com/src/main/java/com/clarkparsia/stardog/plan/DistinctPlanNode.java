package com.clarkparsia.stardog.plan;

public interface DistinctPlanNode extends UnaryPlanNode {

	DistinctPlanNode copy();

	DistinctPlanNodeBuilder toBuilder();

	/**
	 * Redeclared setters return this builder type so chained calls need no cast.
	 */
	static interface DistinctPlanNodeBuilder extends UnaryPlanNodeBuilder<DistinctPlanNode> {
		DistinctPlanNodeBuilder arg_2(PlanNode arg);
		DistinctPlanNodeBuilder cardinality_2(double cardinality);
		DistinctPlanNodeBuilder cost_2(double cost);
	}
}
