/*
 * Unary plan node holding an ordered list of group variable ids and a map from each aggregate's
 * variable id to its Aggregate, exposed as Guava immutable collections on both node and builder.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public interface GroupPlanNode extends UnaryPlanNode {

	ImmutableList<Integer> getGroupVars();

	/**
	 * Aggregate variable -> Aggregate mapping
	 *
	 * @return the aggregate mapping
	 */
	ImmutableMap<Integer, Aggregate> getAggregates();

	GroupPlanNode copy();

	GroupPlanNodeBuilder toBuilder();

	static interface GroupPlanNodeBuilder extends UnaryPlanNodeBuilder<GroupPlanNode> {
		/**
		 * Takes any Iterable of ids; the getters report the grouping as an ImmutableList.
		 */
		GroupPlanNodeBuilder by(Iterable<Integer> groupVars);

		GroupPlanNodeBuilder withAggregates(Map<Integer, Aggregate> aggregates);

		ImmutableList<Integer> getGroupVars();

		ImmutableMap<Integer, Aggregate> getAggregates();

		GroupPlanNodeBuilder arg(PlanNode arg);
		GroupPlanNodeBuilder cardinality(double cardinality);
		GroupPlanNodeBuilder cost(double cost);
	}
}
