/*
 * Describes a plan leaf that yields one solution binding no variables: all six variable sets
 * passed to the base are empty. The no-argument form gives cost 1 and cardinality 1. Both copy and
 * toBuilder carry over only cost and cardinality, because there is nothing else to keep.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.collect.ImmutableSet;

/**
 * Leaf that produces a single solution binding no variables.
 */
final class SingletonNodeImpl extends AbstractPlanNode implements SingletonNode {

	SingletonNodeImpl() {
		this(1, 1);
	}

	SingletonNodeImpl(final double theCost, final double theCardinality) {
		super(theCost, theCardinality, ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(),
		      ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of());
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Singleton;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SingletonNode copy() {
		return new SingletonNodeImpl(getCost(), getCardinality());
	}

	@Override
	public PlanNodeBuilder<SingletonNode> toBuilder() {
		// The anonymous builder only needs createNode; the cost and cardinality set on it below
		// are read back as mCost and mCardinality.
		return new AbstractPlanNodeBuilder<SingletonNode>() {
			@Override
			protected SingletonNode createNode() {
				return new SingletonNodeImpl(mCost, mCardinality);
			}
		}.cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof SingletonNodeImpl;
	}
}
