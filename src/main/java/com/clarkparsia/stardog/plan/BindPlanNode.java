package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Represents the computation of a bind expression.
 */
public interface BindPlanNode extends UnaryPlanNode{

	/**
	 * mapping of variable location (in the plan bindings) to the value provider that will be used to compute the value
	 */
	ImmutableMap<Integer, ValueProvider> getBindings();

	/**
	 * Narrowed so callers get the bind-specific builder without a cast.
	 */
	BindPlanNodeBuilder toBuilder();

	/**
	 * The setter overrides narrow the return type, so chained calls stay typed as
	 * BindPlanNodeBuilder.
	 */
	interface BindPlanNodeBuilder extends UnaryPlanNodeBuilder<BindPlanNode> {
		/**
		 * mapping of variable location (in the plan bindings) to the value provider that will be used to compute the value
		 */
		ImmutableMap<Integer, ValueProvider> getBindings();

		/**
		 * theIdx is a variable location in the plan bindings, the same key as in getBindings.
		 */
		BindPlanNodeBuilder bindTo(final int theIdx, final ValueProvider theProvider);
		BindPlanNodeBuilder bindAll(final Map<Integer, ValueProvider> b);

		@Override
		BindPlanNodeBuilder setArg(PlanNode theNode);

		@Override
		BindPlanNodeBuilder setCardinality(final double theCardinality);

		@Override
		BindPlanNodeBuilder setCost(final double theCost);
	}
}
