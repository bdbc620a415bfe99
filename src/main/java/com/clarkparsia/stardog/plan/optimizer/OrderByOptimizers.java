/*
 * Registers two post-optimization passes that rework sort nodes in a query plan, added to the same
 * stage in this order. The first lifts an Order node sitting directly under a Projection above
 * that projection, but only when the projection keeps every variable the sort keys read. The
 * second finds a Slice with a limit whose child is an Order node, directly or through a Distinct
 * or Reduced node. It replaces that Order with an OrderLimitOffsetNode carrying the slice's offset
 * and limit. That node reports type Order and wraps the original order node, delegating its sort
 * keys and estimates to it.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.AbstractUnaryPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.OrderPlanNode.OrderPlanNodeBuilder;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodeVisitor;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ProjectionPlanNode;
import com.clarkparsia.stardog.plan.Slice;
import com.clarkparsia.stardog.plan.SlicePlanNode;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnaryPlanNode;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingCollectorVisitor;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline.OptimizationPipelineBuilder;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline.Stage;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 *   Predicate planning optimizers for OrderNodes:
 *
 *   <ul>
 *      <li>Move OrderNodes to top of tree.</li>
 *      <li>Optimize limit/offset with order.</li>
 *   <ul/>
 * </p>
 *
 */
final class OrderByOptimizers {

	/**
	 * Both passes go into the PostOptimization stage; the same builder is returned so calls can be
	 * chained.
	 */
	public static OptimizationPipelineBuilder addOptimizers(OptimizationPipelineBuilder builder) {
		builder.builderForStage(Stage.PostOptimization).addLast("MoveOrderBy", new PlanNodeOptimizer() {
			@Override
			public PlanNode optimize(final PlanNode node, PlanVarInfo varInfo, IndexReader reader) throws StardogException {
				// The visitor is applied to the whole plan and the rewritten root is returned as
				// the optimized plan.
				return TransformingPlanNodeVisitor.transform(node, new ProjectionOrderPushdown());
			}
		});

		builder.builderForStage(Stage.PostOptimization).addLast("OrderLimitOffsetOptimize", new PlanNodeOptimizer() {
			@Override
			public PlanNode optimize(final PlanNode node, PlanVarInfo varInfo, IndexReader reader) throws StardogException {
				return TransformingPlanNodeVisitor.transform(node, new OrderLimitOffsetOptimize());
			}
		});

		return builder;
	}

	/**
	 * Converts an OrderNode with a Limit/Offset into an optimized OrderLimitOffsetNode.
	 */
	public static class OrderLimitOffsetOptimize extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(SlicePlanNode node) {
			// With no limit there is nothing to bound the sort by, so the slice is left to the
			// default transformation.
			if (!node.hasLimit()) {
				return super.transform(node);
			}

			if (node.getArg().getType() == OperatorType.Order) {
				OrderPlanNode orderNode = (OrderPlanNode) node.getArg();
				// The order node's child is transformed with this same visitor, so slices deeper
				// in the tree are also rewritten; the order node itself is folded into the new
				// node.
				PlanNode root = TransformingPlanNodeVisitor.transform(orderNode.getArg(), this);

				// The Slice stays above the new node with the same offset and limit copied into
				// it, e.g. Slice(offset 5, limit 10) over Order over X becomes Slice(offset 5,
				// limit 10) over OrderLimitOffset(offset 5, limit 10) over X'.
				return node.toBuilder().arg(new OrderLimitOffsetNode(orderNode, root, node.getOffset(), node.getLimit())).build();
			}
			else if (isDistinctOrReduced(node.getArg()) && ((UnaryPlanNode)node.getArg()).getArg().getType() == OperatorType.Order) {
				OrderPlanNode orderNode = (OrderPlanNode) ((UnaryPlanNode)node.getArg()).getArg();
				PlanNode root = TransformingPlanNodeVisitor.transform(orderNode.getArg(), this);


				UnaryPlanNode mod = (UnaryPlanNode) node.getArg();
				return node.toBuilder().arg(
						mod.toBuilder().arg(
								new OrderLimitOffsetNode(orderNode, root, node.getOffset(), node.getLimit())
						).build()
				).build();
			}

			// Any other child shape, such as an Order under some other unary node, is not
			// rewritten here.
			return super.transform(node);
		}

		private boolean isDistinctOrReduced(PlanNode arg) {
			return arg.getType() == OperatorType.Distinct || arg.getType() == OperatorType.Reduced;
		}
	}

	/**
	 * Builder handed out by OrderLimitOffsetNode.toBuilder; setters are forwarded to the wrapped
	 * order builder, while offset and limit are held here.
	 */
	private static class OrderLimitOffsetBuilder implements OrderPlanNodeBuilder, Slice {
		private final OrderPlanNodeBuilder builder;

		private long offset, limit;

		private OrderLimitOffsetBuilder(OrderPlanNodeBuilder builder, long offset, long limit) {
			this.builder = builder;
			this.offset = offset;
			this.limit = limit;
		}

		@Override
		public long getLimit() {
			return limit;
		}

		@Override
		public boolean hasLimit() {
			// NO_LIMIT is the Slice sentinel for an absent limit.
			return limit != NO_LIMIT;
		}

		@Override
		public long getOffset() {
			return offset;
		}

		@Override
		public OrderPlanNodeBuilder cost(double cost) {
			return builder.cost(cost);
		}

		@Override
		public OrderPlanNodeBuilder cardinality(double cardinality) {
			return builder.cardinality(cardinality);
		}

		@Override
		public double getCardinality() {
			return builder.getCardinality();
		}

		@Override
		public double getCost() {
			return builder.getCost();
		}

		@Override
		public SortType getSortType() {
			return builder.getSortType();
		}

		@Override
		public OrderPlanNode build() {
			// The freshly built plain order node is wrapped again with this builder's offset and
			// limit, using the builder's current child as the new node's child.
			return new OrderLimitOffsetNode(builder.build(), builder.getArg(), offset, limit);
		}

		@Override
		public OrderPlanNodeBuilder orderBy(OrderBy... order) {
			return builder.orderBy(order);
		}

		@Override
		public OrderPlanNodeBuilder orderBy(List<OrderBy> order) {
			return builder.orderBy(order);
		}

		@Override
		public OrderPlanNodeBuilder arg(PlanNode arg) {
			return builder.arg(arg);
		}

		@Override
		public PlanNode getArg() {
			return builder.getArg();
		}

		@Override
		public OrderPlanNodeBuilder setArg(PlanNode arg) {
			return builder.arg(arg);
		}

		@Override
		public OrderPlanNodeBuilder setCost(double cost) {
			return builder.cost(cost);
		}

		@Override
		public OrderPlanNodeBuilder setCardinality(double cardinality) {
			return builder.cardinality(cardinality);
		}
	}

	static class OrderLimitOffsetNode extends AbstractUnaryPlanNode implements OrderPlanNode, Slice {
		/**
		 * Supplies the sort keys and the builder for toBuilder; its own child is the untransformed
		 * one, whereas this node's child is the root passed to the constructor.
		 */
		private final OrderPlanNode orderPlanNode;
		private final long offset, limit;

		OrderLimitOffsetNode(OrderPlanNode orderNode, PlanNode root, long offset, long limit) {
			// Cost, cardinality and variable sets are copied from the wrapped order node, so the
			// estimates do not reflect the limit.
			super(root, orderNode.getCost(), orderNode.getCardinality(), orderNode.getSubjectVars(), orderNode.getPredicateVars(), orderNode.getObjectVars(), orderNode.getContextVars(), orderNode.getAssuredVars(), orderNode.getAllVars());
			this.orderPlanNode = orderNode;
			this.offset = offset;
			this.limit = limit;
		}

		protected OrderLimitOffsetNode(OrderLimitOffsetNode node) {
			super(node);
			this.orderPlanNode = node.orderPlanNode;
			this.offset = node.offset;
			this.limit = node.limit;
		}

		@Override
		public OperatorType getType() {
			// Reporting Order lets any getType check that looks for an Order node, like the one in
			// ProjectionOrderPushdown, match this node too.
			return OperatorType.Order;
		}

		@Override
		public String toString() {
			// The limit part is left out when hasLimit is false, while the offset is always shown.
			return "OrderLimitOffset(orderBy=" + getOrder()
			       + ", offset=" + offset
			       + (hasLimit() ? ", limit=" + limit : "") + ")";
		}

		@Override
		public void accept(PlanNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public List<OrderBy> getOrder() {
			return orderPlanNode.getOrder();
		}

		@Override
		public OrderPlanNodeBuilder toBuilder() {
			// The builder starts from the wrapped node's builder, so its child is the wrapped
			// node's child rather than this node's root until arg is set.
			return new OrderLimitOffsetBuilder(orderPlanNode.toBuilder(), offset, limit);
		}

		@Override
		public long getOffset() {
			return offset;
		}

		@Override
		public long getLimit() {
			return limit;
		}

		@Override
		public boolean hasLimit() {
			return limit != NO_LIMIT;
		}

		@Override
		public OrderLimitOffsetNode copy() {
			// The copy shares the same wrapped order node.
			return new OrderLimitOffsetNode(this);
		}

		@Override
		protected boolean canEquals(Object other) {
			return other instanceof OrderLimitOffsetNode;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			else if (other == this) {
				return true;
			}
			else if (other instanceof OrderLimitOffsetNode) {
			    OrderLimitOffsetNode that = (OrderLimitOffsetNode) other;
				// Equal only when limit, offset and wrapped order node all match and the
				// superclass fields are also equal.
				return that.limit == limit && that.offset == offset && orderPlanNode.equals(that.orderPlanNode) && super.equals(other);
			}
			else {
				return false;
			}
		}

		@Override
		public int hashCode() {
	    	// The hash uses only the three fields compared first in equals, so equal nodes still
	    	// hash alike.
	    	return Objects.hashCode(orderPlanNode, offset, limit);
		}
	}


	/**
	 * Ensure we have an OrderNode as the root of the query if ordering.  Rewrite as necessary to move an existing
	 * order node up to the root of the plan.
	 */
	static class ProjectionOrderPushdown extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode transform(ProjectionPlanNode node) {
			if (node.getArg().getType() == OperatorType.Order) {
				final OrderPlanNode orderNode = (OrderPlanNode) node.getArg();

				// Collects every variable referenced by any sort expression.
				Collection<Object> vars = Sets.newHashSet();
				for (OrderBy order : orderNode.getOrder()) {
					vars.addAll(VarBindingCollectorVisitor.vars(order.getProvider()));
				}

				// If the projection drops a sort variable, lifting the sort above it would sort on
				// a value that is no longer there, e.g. ORDER BY ?x under a projection of ?y only,
				// so the plan is left as is.
				if (!node.getProjection().vars().containsAll(vars)) {
					return super.transform(node);
				}

				PlanNode root = TransformingPlanNodeVisitor.transform(orderNode.getArg(), this);
				// The two nodes swap places: Order over Projection over the transformed child.
				return orderNode.toBuilder().arg(node.toBuilder().arg(root).build()).build();
			}

			return super.transform(node);
		}
	}
}
