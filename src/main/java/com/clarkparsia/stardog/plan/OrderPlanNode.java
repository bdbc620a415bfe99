package com.clarkparsia.stardog.plan;

import java.util.List;

/**
 * <p>Represents an order by operation that orders the result of its argument (which are expression to order the
 * results by).</p>
 */
public interface OrderPlanNode extends UnaryPlanNode {

	/**
	 * These overrides narrow the return types, so builder calls can be chained without casts.
	 */
	@Override
	OrderPlanNodeBuilder toBuilder();

	/**
	 * The orderings to apply
	 *
	 * @return a list of {@link OrderBy sort orders}
	 */
	List<OrderBy> getOrder();

	@Override
	OrderPlanNode copy();

	/**
	 * Each setter returns OrderPlanNodeBuilder, not the base builder, so orderBy can follow cost
	 * or arg in one chain.
	 */
	interface OrderPlanNodeBuilder extends UnaryPlanNodeBuilder<OrderPlanNode> {
		@Override
		OrderPlanNodeBuilder cost(double theCost);

		@Override
		OrderPlanNodeBuilder cardinality(double theCardinality);

		OrderPlanNodeBuilder orderBy(OrderBy... theOrder);

		OrderPlanNodeBuilder orderBy(List<OrderBy> theOrder);

		@Override
		OrderPlanNodeBuilder arg(PlanNode theArg);
	}
}
