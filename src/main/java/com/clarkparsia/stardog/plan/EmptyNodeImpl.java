/*
 * Defines a leaf plan node with no argument and all six variable sets empty; the no-argument
 * constructor gives a cost and cardinality of zero. copy() and the builder rebuild it from cost
 * and cardinality alone.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.collect.ImmutableSet;

/**
 * Leaf that produces no solutions.
 */
final class EmptyNodeImpl extends AbstractPlanNode implements EmptyNode {

	EmptyNodeImpl() {
		this(0, 0);
	}

	EmptyNodeImpl(final double theCost, final double theCardinality) {
		super(theCost, theCardinality, ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(),
		      ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of());
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Empty;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public EmptyNode copy() {
		return new EmptyNodeImpl(getCost(), getCardinality());
	}

	@Override
	public PlanNodeBuilder<EmptyNode> toBuilder() {
		// An anonymous builder is enough because only cost and cardinality need carrying; cost()
		// and cardinality() are applied before the builder is returned.
		return new AbstractPlanNodeBuilder<EmptyNode>() {
			@Override
			protected EmptyNode createNode() {
				return new EmptyNodeImpl(mCost, mCardinality);
			}
		}.cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof EmptyNodeImpl;
	}
}
