/*
 * Filter node implementation that takes all its variable sets and its sort type from its argument,
 * so the node reports the same bindings and ordering as its input. New nodes come from
 * FilterNodeBuilderImpl, whose validate() requires a condition before createNode calls the
 * four-argument constructor. The copy constructor and toBuilder() pass the condition through its
 * copy(). equals and hashCode extend the unary base's checks with the condition.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingCollectorVisitor;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

final class FilterPlanNodeImpl extends AbstractUnaryPlanNode implements FilterPlanNode {
	private final ValueProvider condition;

	FilterPlanNodeImpl(PlanNode arg, ValueProvider condition, double cost, double cardinality) {
		super(arg, cost, cardinality, arg.getSubjectVars(), arg.getPredicateVars(), arg.getObjectVars(),
			arg.getContextVars(), arg.getAssuredVars(), arg.getAllVars());

		this.mCost = cost;
		this.mCardinality = cardinality;

		this.condition = condition;
	}

	FilterPlanNodeImpl(FilterPlanNodeImpl filter) {
		super(filter);

		// A null condition stays null in the copy; otherwise the copy gets the condition's own
		// copy() rather than sharing it.
		condition = filter.condition == null ? null : filter.condition.copy();
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Filter;
	}

	@Override
	public FilterPlanNodeBuilder toBuilder() {
		// The arg is reused as is, while the condition goes through copy(), so editing the
		// builder's condition leaves this node's untouched.
		return new FilterPlanNodeImpl.FilterNodeBuilderImpl()
			.arg(getArg())
			.condition(getCondition().copy())
			.cost(getCost())
			.cardinality(getCardinality());
	}

	@Override
	public void accept(PlanNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public SortType getSortType() {
		// With no arg the filter reports UNSORTED; otherwise it keeps the arg's order.
		return getArg() != null ? getArg().getSortType() : SortType.UNSORTED;
	}

	@Override
	public String toString() {
		return "Filter (" + (condition != null ? condition : "") + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	@Override
	public FilterPlanNode copy() {
		return new FilterPlanNodeImpl(this);
	}

	@Override
	public ValueProvider getCondition() {
		return condition;
	}

	@Override
	public Set<Integer> vars() {
		ValueProvider condition = getCondition();

		// A null condition yields a new empty, mutable set instead of reaching the collector
		// visitor.
		if (condition == null)
			return Sets.newHashSet();

		return VarBindingCollectorVisitor.vars(condition);

	}

	public static final class FilterNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<FilterPlanNode>
																																																	  implements FilterPlanNodeBuilder {
		private ValueProvider condition;

		@Override
		public FilterPlanNodeBuilder cardinality(double cardinality) {
			return (FilterPlanNodeBuilder) super.cardinality(cardinality);
		}

		@Override
		public FilterPlanNodeBuilder cost(double cost) {
			return (FilterPlanNodeBuilder) super.cost(cost);
		}

		@Override
		public FilterPlanNodeBuilder condition(ValueProvider condition) {
			this.condition = condition;

			return this;
		}

		@Override
		public ValueProvider getCondition() {
			return condition;
		}

		@Override
		public FilterPlanNodeBuilder arg(PlanNode arg) {
			super.arg(arg);

			return this;
		}

		@Override
		protected void validate() {
			super.validate();

			// Checked after the base validation, so a builder with an arg but no condition still
			// fails here.
			Preconditions.checkState(condition != null, "Filter nodes must have a condition");
		}

		@Override
		protected FilterPlanNode createNode() {
			return new FilterPlanNodeImpl(mArg, condition, mCost, mCardinality);
		}
	}
	@Override
	protected boolean canEquals(Object other) {
		// Limits equality to other FilterPlanNodeImpl instances.
		return other instanceof FilterPlanNodeImpl;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + (condition != null ? condition.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		// Two filters are equal only when the base fields match and their conditions are equal or
		// both null.
		return super.equals(obj) && Objects.equal(condition, ((FilterPlanNodeImpl)obj).condition);
	}
}
