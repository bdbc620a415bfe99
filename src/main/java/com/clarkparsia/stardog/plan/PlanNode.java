package com.clarkparsia.stardog.plan;

import com.clarkparsia.common.base.Copyable;
import com.google.common.collect.ImmutableSet;

/**
 * A node in a query plan.
 */
public interface PlanNode extends Copyable<PlanNode> {
	/**
	 * MAX_VALUE makes nodes with unknown cost sort last when ordered by cost.
	 */
	double UNKNOWN_COST = Double.MAX_VALUE;
	
	/**
	 * Being negative, unknown cardinality sorts before every real estimate when ordered by
	 * cardinality.
	 */
	double UNKNOWN_CARDINALITY = -1.0;

	/**
	 * Gets the sort type associated with this plan node or null.
	 */
	SortType getSortType();

	/**
	 * @return the vars used (or introduced) by this plan node and its arguments (if any), recursively.
	 */
	ImmutableSet<Integer> getAllVars();

	/**
	 * Gets the vars assured to be used in this plan node. The vars are not recursed into arg nodes and may refer to nodes that can
	 * change the order of or omit rows such as matching optionals. Generally nodes return the variables from calls to getSubjectVars
	 * etc.
	 *
	 * This set of variables should be included in getAllVars.
	 */
	ImmutableSet<Integer> getAssuredVars();

	OperatorType getType();

	double getCardinality();

	PlanNode setCardinality(double theCardinality);

	double getCost();

	PlanNode setCost(double theCost);

	void accept(PlanNodeVisitor theVisitor);

	/**
	 * Get the subject variables used (or introduced) by this plan node and its arguments (if any), recursively.
	 */
	ImmutableSet<Integer> getSubjectVars();

	/**
	 * Get the predicate variables used (or introduced) by this plan node and its arguments (if any), recursively.
	 */
	ImmutableSet<Integer> getPredicateVars();

	/**
	 * Get the object variables used (or introduced) by this plan node and its arguments (if any), recursively.
	 */
	ImmutableSet<Integer> getObjectVars();

	/**
	 * Get the context variables used (or introduced) by this plan node and its arguments (if any), recursively.
	 */
	ImmutableSet<Integer> getContextVars();

	/**
	 * Get a builder initialised from this plan node.
	 */
	PlanNodeBuilder toBuilder();
}
