/*
 * Declares a two-child union node whose builder sets left and right children and takes ordering
 * through sort or unsort.
 */
package com.clarkparsia.stardog.plan;

public interface UnionPlanNode extends BinaryPlanNode {
	public UnionPlanNodeBuilder toBuilder();

	public UnionPlanNode copy();

	public interface UnionPlanNodeBuilder extends BinaryPlanNodeBuilder<UnionPlanNode> {
		public UnionPlanNodeBuilder left(PlanNode arg);

		public UnionPlanNodeBuilder right(PlanNode arg);

		public UnionPlanNodeBuilder sort(SortType type);

		public UnionPlanNodeBuilder unsort();
	}
}
