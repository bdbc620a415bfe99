/*
 * Plan node with a left and a right child, rebuilt through a two-child builder.
 */
package com.clarkparsia.stardog.plan;

public interface BinaryPlanNode extends PlanNode {
	PlanNode getLeft();

	PlanNode getRight();

	BinaryPlanNodeBuilder toBuilder();
}
