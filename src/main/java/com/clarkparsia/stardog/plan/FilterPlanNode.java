/*
 * Unary plan node carrying a ValueProvider condition; Costs passes the argument's cost and
 * cardinality through unchanged.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.plan.filter.ValueProvider;

import java.util.Set;

public interface FilterPlanNode extends UnaryPlanNode {

	interface FilterPlanNodeBuilder extends UnaryPlanNodeBuilder<FilterPlanNode> {
		FilterPlanNodeBuilder condition(ValueProvider condition);

		ValueProvider getCondition();

		FilterPlanNodeBuilder arg(PlanNode arg);

		FilterPlanNodeBuilder cardinality(double cardinality);

		FilterPlanNodeBuilder cost(double cost);
	}

	FilterPlanNodeBuilder toBuilder();

	FilterPlanNode copy();

	ValueProvider getCondition();

	/**
	 * Variable ids read by the condition, as computed by the implementation.
	 */
	Set<Integer> vars();
}
