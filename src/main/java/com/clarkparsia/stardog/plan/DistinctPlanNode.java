/*
 * Unary plan node with covariant copy and builder types; Costs passes its argument's cost and
 * cardinality through unchanged.
 */
package com.clarkparsia.stardog.plan;

public interface DistinctPlanNode extends UnaryPlanNode {

	DistinctPlanNode copy();

	DistinctPlanNodeBuilder toBuilder();

	static interface DistinctPlanNodeBuilder extends UnaryPlanNodeBuilder<DistinctPlanNode> {
		DistinctPlanNodeBuilder arg(PlanNode arg);
		DistinctPlanNodeBuilder cardinality(double cardinality);
		DistinctPlanNodeBuilder cost(double cost);
	}
}
