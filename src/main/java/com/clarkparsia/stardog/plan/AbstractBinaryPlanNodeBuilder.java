/*
 * Collects a left and a right child plus cost and cardinality for a binary plan node; the base
 * build() runs validate before createNode, so both children must be set by then or building fails.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Preconditions;

/**
 * <p>Common implementation for {@link com.clarkparsia.stardog.plan.BinaryPlanNodeBuilder}</p>
 *
 */
public abstract class AbstractBinaryPlanNodeBuilder<T extends BinaryPlanNode> extends AbstractPlanNodeBuilder<T> implements BinaryPlanNodeBuilder<T> {

	protected PlanNode mLeft;

	protected PlanNode mRight;

	@Override
	public BinaryPlanNodeBuilder<T> setRight(final PlanNode pRight) {
		mRight = pRight;

		return this;
	}

	@Override
	public BinaryPlanNodeBuilder<T> setLeft(final PlanNode pLeft) {
		mLeft = pLeft;

		return this;
	}

	@Override
	public BinaryPlanNodeBuilder<T> setCardinality(double pCardinality) {
		// The cast narrows the base return type so chained calls keep the binary setters; it holds
		// because the base setter returns this.
		return (BinaryPlanNodeBuilder<T>) super.setCardinality(pCardinality);
	}

	@Override
	public BinaryPlanNodeBuilder<T> setCost(double pCost) {
		return (BinaryPlanNodeBuilder<T>) super.setCost(pCost);
	}

	@Override
	public PlanNode getLeft() {
		return mLeft;
	}

	@Override
	public PlanNode getRight() {
		return mRight;
	}

	@Override
	protected void validate() {
		super.validate();

		// The base checks run first, then a missing child throws IllegalStateException.
		Preconditions.checkState(mLeft != null, "Binary node must have a left argument");
		Preconditions.checkState(mRight != null, "Binary node must have a right argument");
	}
}
