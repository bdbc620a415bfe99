/*
 * Declares a plan node with one child slot, read through getArg.
 */
package com.clarkparsia.stardog.plan;

public interface UnaryPlanNode extends PlanNode {
	PlanNode getArg();
	
	public UnaryPlanNodeBuilder<?> toBuilder();
}
