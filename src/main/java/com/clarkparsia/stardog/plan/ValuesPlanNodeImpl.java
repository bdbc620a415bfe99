package com.clarkparsia.stardog.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p>
 *     Implementation of a values plan node.  Provides a collection of inline results.
 * </p>
 *
 */
final class ValuesPlanNodeImpl extends AbstractPlanNode implements ValuesPlanNode {

	/**
	 * The inline results.
	 */
	private final ImmutableSet<IntObjectMap<Value>> bindings;

	/**
	 * The variables defined by the values {@link #bindings}.
	 */
	private final ImmutableSet<Integer> vars;

	/**
	 * Create a new {@link ValuesPlanNode}.
	 *
	 * @param theCost the cost of the node
	 * @param theCardinality the cardinality of the node
	 * @param theBindings inline result bindings
	 * @param theVars variables
	 */
	ValuesPlanNodeImpl(final double theCost, final double theCardinality, final ImmutableSet<IntObjectMap<Value>> theBindings, final ImmutableSet<Integer> theVars) {
		// The four leading variable sets are always empty, so every variable this node reports comes from the VALUES
		// block itself: all its variables, and as assured those with a value in every row.
		super(theCost, theCardinality, ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), assured(theBindings, theVars), theVars);

		bindings = theBindings;
		vars = theVars;
	}

	/**
	 * The variables with a value in every row: UNDEF leaves a variable unbound, so joins must not key on it.
	 */
	private static ImmutableSet<Integer> assured(final ImmutableSet<IntObjectMap<Value>> theBindings, final ImmutableSet<Integer> theVars) {
		final Set<Integer> aAssured = Sets.newHashSet(theVars);
		for (IntObjectMap<Value> aRow : theBindings) {
			for (Iterator<Integer> aIter = aAssured.iterator(); aIter.hasNext(); ) {
				if (aRow.get(aIter.next()) == null) {
					aIter.remove();
				}
			}
		}
		return ImmutableSet.copyOf(aAssured);
	}

	/**
	 * Copies share the binding and variable sets with the source node; both are immutable, so
	 * sharing them is enough.
	 */
	ValuesPlanNodeImpl(final ValuesPlanNodeImpl theImpl) {
		super(theImpl);

		bindings = theImpl.bindings;
		vars = theImpl.vars;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Values;
	}

	@Override
	public final String toString() {
		return "VALUES";
	}

	@Override
	protected boolean canEquals(final Object o) {
		return o instanceof ValuesPlanNodeImpl;
	}

	@Override
	public final boolean equals(final Object theO) {
		if (theO == null) {
			return false;
		}

		if (this == theO) {
			return true;
		}

		// Any ValuesPlanNode implementation can compare equal here, not only this class, as long
		// as vars, bindings and the inherited state all match.
		if (theO instanceof ValuesPlanNode) {
			final ValuesPlanNode that = (ValuesPlanNode) theO;
			return vars.equals(that.getVars()) &&
			       bindings.equals(that.getBindings()) &&
			       super.equals(theO);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal nodes always hash alike.
		return Objects.hashCode(getType(), vars, bindings);
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public final ImmutableSet<IntObjectMap<Value>> getBindings() {
		return bindings;
	}

	@Override
	public final ImmutableSet<Integer> getVars() {
		return vars;
	}

	@Override
	public ValuesPlanNodeBuilder toBuilder() {
		// The builder copies vars and bindings into its own mutable sets, so editing the builder
		// never changes this node.
		return new ValuesPlanNodeBuilderImpl().cost(mCost).cardinality(mCardinality).setBindings(vars, bindings);
	}

	@Override
	public ValuesPlanNode copy() {
		return new ValuesPlanNodeImpl(this);
	}


	public static final class ValuesPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ValuesPlanNode> implements ValuesPlanNodeBuilder {
		private Set<IntObjectMap<Value>> bindings = Sets.newHashSet();

		private Set<Integer> vars = Sets.newHashSet();

		/**
		 * An empty variable set is accepted, but an empty bindings set is rejected.
		 */
		protected void validate() {
			super.validate();

			Preconditions.checkState(!bindings.isEmpty(), "Must provide at least one set of bindings.");
		}

		@Override
		public ValuesPlanNodeBuilder cardinality(final double theCardinality) {
			return (ValuesPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public ValuesPlanNodeBuilder cost(final double theCost) {
			return (ValuesPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public ValuesPlanNodeBuilder setCardinality(final double theCardinality) {
			return (ValuesPlanNodeBuilder) super.setCardinality(theCardinality);
		}

		@Override
		public ValuesPlanNodeBuilder setCost(final double theCost) {
			return (ValuesPlanNodeBuilder) super.setCost(theCost);
		}

		@Override
		protected ValuesPlanNode createNode() {
			// Snapshots the builder's mutable sets, so later setBindings calls do not reach nodes
			// already built.
			return new ValuesPlanNodeImpl(mCost, mCardinality, ImmutableSet.copyOf(bindings), ImmutableSet.copyOf(vars));
		}

		@Override
		public Iterable<IntObjectMap<Value>> getBindings() {
			// The view wraps the set held right now. A later setBindings swaps in a new set, so a
			// view taken earlier keeps showing the old bindings.
			return Iterables.unmodifiableIterable(bindings);
		}

		@Override
		public Iterable<Integer> getVars() {
			return Iterables.unmodifiableIterable(vars);
		}

		@Override
		public ValuesPlanNodeBuilder setBindings(final Iterable<Integer> theVars, final Iterable<IntObjectMap<Value>> theBindings) {
			// Replaces rather than appends, and duplicate rows collapse because both are stored as
			// sets.
			bindings = Sets.newHashSet(theBindings);
			vars = Sets.newHashSet(theVars);

			return this;
		}
	}
}
