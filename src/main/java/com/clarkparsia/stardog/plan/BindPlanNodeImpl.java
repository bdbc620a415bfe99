/*
 * Defines a BIND plan node and its builder. The constructor passes the argument's subject,
 * predicate, object, context and assured variable sets through unchanged, and widens only the
 * all-variables set with the binding keys. The copy constructor rebuilds the bindings map with
 * each provider's copy(). The builder collects bindings in insertion order and freezes them when
 * the node is created. Equality and hashing add the bindings map to the base comparison.
 */
package com.clarkparsia.stardog.plan;

import java.util.Map;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

/**
 * Extends each solution of its argument with the values of BIND expressions.
 */
final class BindPlanNodeImpl extends AbstractUnaryPlanNode implements BindPlanNode {
	private final ImmutableMap<Integer, ValueProvider> mBindings;

	BindPlanNodeImpl(final PlanNode theArg, final ImmutableMap<Integer, ValueProvider> theBindings, final double theCost, final double theCardinality) {
		// Bound indexes join only the all-variables set, and the builder drops duplicates:
		// argument vars {1,2} with a binding for 5 give {1,2,5}, while a binding for 2 leaves
		// {1,2}.
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(),
		      ImmutableSet.<Integer>builder().addAll(theArg.getAllVars()).addAll(theBindings.keySet()).build());
		mBindings = theBindings;
	}

	/**
	 * Runs the base copy first, then puts each provider's copy() under the same key in the source
	 * map's order; the source keys are unique, so the ImmutableMap builder never sees a duplicate
	 * key.
	 */
	private BindPlanNodeImpl(final BindPlanNodeImpl theNode) {
		super(theNode);
		ImmutableMap.Builder<Integer, ValueProvider> aBuilder = ImmutableMap.builder();
		for (Map.Entry<Integer, ValueProvider> aEntry : theNode.mBindings.entrySet()) {
			aBuilder.put(aEntry.getKey(), aEntry.getValue().copy());
		}
		mBindings = aBuilder.build();
	}

	@Override
	public ImmutableMap<Integer, ValueProvider> getBindings() {
		return mBindings;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Bind;
	}

	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public BindPlanNode copy() {
		return new BindPlanNodeImpl(this);
	}

	@Override
	public BindPlanNodeBuilder toBuilder() {
		// bindAll copies the entries into the builder's own map, so later bindTo calls on the
		// builder cannot alter this node's immutable bindings.
		return new BindPlanNodeBuilderImpl().bindAll(mBindings).setArg(getArg()).setCost(getCost()).setCardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof BindPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		// The cast runs only after super.equals has returned true, because && short-circuits.
		return super.equals(theObj) && Objects.equal(mBindings, ((BindPlanNodeImpl) theObj).mBindings);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + mBindings.hashCode();
	}

	@Override
	public String toString() {
		return "Bind(" + mBindings + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class BindPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<BindPlanNode> implements BindPlanNodeBuilder {
		/**
		 * A LinkedHashMap keeps bindings in first-insertion order; binding index 3 again replaces
		 * its provider but leaves 3 in its original position.
		 */
		private final Map<Integer, ValueProvider> mBindings = Maps.newLinkedHashMap();

		@Override
		public ImmutableMap<Integer, ValueProvider> getBindings() {
			return ImmutableMap.copyOf(mBindings);
		}

		@Override
		public BindPlanNodeBuilder bindTo(final int theIdx, final ValueProvider theProvider) {
			mBindings.put(theIdx, theProvider);
			return this;
		}

		@Override
		public BindPlanNodeBuilder bindAll(final Map<Integer, ValueProvider> theBindings) {
			mBindings.putAll(theBindings);
			return this;
		}

		@Override
		public BindPlanNodeBuilder setArg(final PlanNode theArg) {
			super.setArg(theArg);
			return this;
		}

		@Override
		public BindPlanNodeBuilder setCardinality(final double theCardinality) {
			super.setCardinality(theCardinality);
			return this;
		}

		@Override
		public BindPlanNodeBuilder setCost(final double theCost) {
			super.setCost(theCost);
			return this;
		}

		@Override
		protected BindPlanNode createNode() {
			// copyOf snapshots the bindings, so builder changes made after this call do not reach
			// the built node.
			return new BindPlanNodeImpl(mArg, ImmutableMap.copyOf(mBindings), mCost, mCardinality);
		}
	}
}
