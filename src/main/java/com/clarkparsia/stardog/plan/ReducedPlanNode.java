/*
 * Unary plan node whose copy, toBuilder and builder setters return the narrowed types, so calls
 * chain without casts.
 */
package com.clarkparsia.stardog.plan;

public interface ReducedPlanNode extends UnaryPlanNode {
	ReducedPlanNode copy();

	ReducedPlanNodeBuilder toBuilder();

	interface ReducedPlanNodeBuilder extends UnaryPlanNodeBuilder<ReducedPlanNode> {
		ReducedPlanNodeBuilder arg(PlanNode arg);

		ReducedPlanNodeBuilder cardinality(double v);

		ReducedPlanNodeBuilder cost(double v);
	}
}
