/*
 * A unary node that orders its argument's solutions. It passes through the argument's variable
 * sets unchanged and holds an immutable list of OrderBy entries. The copy constructor copies each
 * entry with its own copy(). The nested builder keeps a mutable list that each orderBy call
 * replaces, snapshots it at build time, and rejects an empty list in validate.
 */
package com.clarkparsia.stardog.plan;

import java.util.Arrays;
import java.util.List;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

/**
 * Orders the solutions of its argument by a list of {@link OrderBy} expressions.
 */
final class OrderPlanNodeImpl extends AbstractUnaryPlanNode implements OrderPlanNode {
	/**
	 * Ordering expressions, kept in the order given.
	 */
	private final ImmutableList<OrderBy> mOrder;

	OrderPlanNodeImpl(final PlanNode theArg, final ImmutableList<OrderBy> theOrder, final double theCost, final double theCardinality) {
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
		mOrder = theOrder;
	}

	/**
	 * Each OrderBy is copied one by one, so the copy shares no entries with theNode.
	 */
	private OrderPlanNodeImpl(final OrderPlanNodeImpl theNode) {
		super(theNode);
		List<OrderBy> aOrder = Lists.newArrayList();
		for (OrderBy aOrderBy : theNode.mOrder) {
			aOrder.add(aOrderBy.copy());
		}
		mOrder = ImmutableList.copyOf(aOrder);
	}

	@Override
	public List<OrderBy> getOrder() {
		return mOrder;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Order;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public OrderPlanNode copy() {
		return new OrderPlanNodeImpl(this);
	}

	@Override
	public OrderPlanNodeBuilder toBuilder() {
		return new OrderPlanNodeBuilderImpl().orderBy(mOrder).arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof OrderPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		return super.equals(theObj) && Objects.equal(mOrder, ((OrderPlanNodeImpl) theObj).mOrder);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + mOrder.hashCode();
	}

	@Override
	public String toString() {
		return "Order(" + mOrder + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class OrderPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<OrderPlanNode> implements OrderPlanNodeBuilder {
		private final List<OrderBy> mOrder = Lists.newArrayList();

		@Override
		public OrderPlanNodeBuilder orderBy(final OrderBy... theOrder) {
			// Varargs are wrapped with Arrays.asList and handled by the list overload.
			return orderBy(Arrays.asList(theOrder));
		}

		@Override
		public OrderPlanNodeBuilder orderBy(final List<OrderBy> theOrder) {
			// The list is replaced, not added to: calling orderBy twice keeps only the second
			// list.
			mOrder.clear();
			mOrder.addAll(theOrder);
			return this;
		}

		@Override
		public OrderPlanNodeBuilder arg(final PlanNode theArg) {
			setArg(theArg);
			return this;
		}

		@Override
		public OrderPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public OrderPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			// Checked after the base validation; an order node with no expressions is rejected
			// with IllegalStateException.
			Preconditions.checkState(!mOrder.isEmpty(), "Order nodes must have at least one ordering");
		}

		@Override
		protected OrderPlanNode createNode() {
			// The builder's list is copied, so reusing the builder later does not change built
			// nodes.
			return new OrderPlanNodeImpl(mArg, ImmutableList.copyOf(mOrder), mCost, mCardinality);
		}
	}
}
