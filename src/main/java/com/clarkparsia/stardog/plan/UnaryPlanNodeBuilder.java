/*
 * Declares the single-child builder: setArg and arg both set the child, getArg reads it, and cost
 * and cardinality setters chain.
 */
package com.clarkparsia.stardog.plan;

public interface UnaryPlanNodeBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {

	UnaryPlanNodeBuilder<T> setArg(final PlanNode arg);

	UnaryPlanNodeBuilder<T> arg(final PlanNode arg);
	
	PlanNode getArg(); 
	
	UnaryPlanNodeBuilder<T> setCardinality(final double cardinality);
	
	UnaryPlanNodeBuilder<T> setCost(final double cost);
}
