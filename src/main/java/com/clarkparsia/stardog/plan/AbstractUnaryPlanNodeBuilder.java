/*
 * Builder base for single-child nodes that holds the child being assembled and narrows the return
 * type of the inherited cost and cardinality setters, so chained calls keep the unary interface.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Preconditions;

public abstract class AbstractUnaryPlanNodeBuilder<T extends UnaryPlanNode> extends AbstractPlanNodeBuilder<T> implements UnaryPlanNodeBuilder<T> {
	protected PlanNode mArg;

	@Override
	public UnaryPlanNodeBuilder<T> setArg(final PlanNode theArg) {
		mArg = theArg;
		return this;
	}

	/**
	 * Alias of setArg.
	 */
	@Override
	public UnaryPlanNodeBuilder<T> arg(final PlanNode theArg) {
		return setArg(theArg);
	}

	@Override
	public PlanNode getArg() {
		return mArg;
	}

	@Override
	public UnaryPlanNodeBuilder<T> setCost(final double theCost) {
		return (UnaryPlanNodeBuilder<T>) super.setCost(theCost);
	}

	@Override
	public UnaryPlanNodeBuilder<T> setCardinality(final double theCardinality) {
		return (UnaryPlanNodeBuilder<T>) super.setCardinality(theCardinality);
	}

	@Override
	protected void validate() {
		super.validate();

		// Building without a child fails here with an IllegalStateException.
		Preconditions.checkState(mArg != null, "Unary nodes must have a child");
	}
}
