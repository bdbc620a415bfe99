package com.clarkparsia.stardog.plan;

/**
 * <p>
 * Represents a specific builder type for all plan nodes.
 * </p>
 */
public interface PlanNodeBuilder<T extends PlanNode> {

	/**
	 * Set the cost of this node.
	 *
	 * @param theCost the estimated local execution cost of this node.
	 * @return the builder
	 */
	PlanNodeBuilder<T> cost(double theCost);

	/**
	 * Set the cardinality of this node.
	 *
	 * @param theCardinality the estimated local cardinality of this node.
	 * @return the builder
	 */
	PlanNodeBuilder<T> cardinality(double theCardinality);

	/**
	 * Same as {@link #cost(double)}.
	 */
	PlanNodeBuilder<T> setCost(double theCost);

	/**
	 * Same as {@link #cardinality(double)}.
	 */
	PlanNodeBuilder<T> setCardinality(double theCardinality);

	/**
	 * Get the cardinality of this node.
	 *
	 * @return the estimated local cardinality of this node.
	 */
	double getCardinality();

	/**
	 * Get the cost of this node.
	 *
	 * @return the estimated local execution cost of this node.
	 */
	double getCost();

	/**
	 * Get the sort type.
	 * 
	 * @return the sort type or null if there is no sort type
	 */
	SortType getSortType();

	/**
	 * Build a plan node of this type
	 *
	 * @return the node
	 */
	T build();
}
