/*
 * Unary plan node projecting its argument through a MultiplexingProjection; PlanVarInfo adds both
 * ids of every pair in each projections() map to its projection set.
 */
package com.clarkparsia.stardog.plan;

public interface ProjectionPlanNode extends UnaryPlanNode {
	MultiplexingProjection getProjection();

	ProjectionPlanNode copy();

	ProjectionPlanNodeBuilder toBuilder();

	interface ProjectionPlanNodeBuilder extends UnaryPlanNodeBuilder<ProjectionPlanNode> {
		ProjectionPlanNodeBuilder projection(MultiplexingProjection projection);

		MultiplexingProjection getProjection();

		ProjectionPlanNodeBuilder arg(PlanNode arg);

		ProjectionPlanNodeBuilder cardinality(double v);

		ProjectionPlanNodeBuilder cost(double v);
	}
}
