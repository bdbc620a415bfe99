package com.clarkparsia.stardog.plan;

/**
 * Builder for nodes with two children. Setters return the builder for chaining.
 */
public interface BinaryPlanNodeBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {
	BinaryPlanNodeBuilder<T> setLeft(PlanNode left);

	BinaryPlanNodeBuilder<T> setRight(PlanNode right);

	BinaryPlanNodeBuilder<T> left(PlanNode left);

	BinaryPlanNodeBuilder<T> right(PlanNode right);

	BinaryPlanNodeBuilder<T> cardinality(double cardinality);

	BinaryPlanNodeBuilder<T> cost(double cost);

	BinaryPlanNodeBuilder<T> setCardinality(double cardinality);

	BinaryPlanNodeBuilder<T> setCost(double cost);

	PlanNode getLeft();

	PlanNode getRight();
}
