/*
 * Builder contract for two-child nodes, letting callers set and read the left and right children
 * while one is being assembled.
 */
package com.clarkparsia.stardog.plan;

public interface BinaryPlanNodeBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {
	BinaryPlanNodeBuilder<T> setLeft(PlanNode left);

	BinaryPlanNodeBuilder<T> setRight(PlanNode right);

	PlanNode getLeft();

	PlanNode getRight();
}
