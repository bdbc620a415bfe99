/*
 * Holds the two child plans of a binary plan node on top of the cost, cardinality and variable
 * sets kept by AbstractPlanNode. The copy constructor takes both children from an existing node by
 * reference, and equals and hashCode extend the superclass versions with the children, so two
 * binary nodes match only when their type and both subtrees match.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

/**
 * <p>Common implementation for {@link com.clarkparsia.stardog.plan.BinaryPlanNode}</p>
 *
 */
public abstract class AbstractBinaryPlanNode extends AbstractPlanNode implements BinaryPlanNode {

	private final PlanNode left;
	private final PlanNode right;

	protected AbstractBinaryPlanNode(PlanNode left, PlanNode right, double cost, double cardinality, ImmutableSet<Integer> subjectVars, ImmutableSet<Integer> predicateVars, ImmutableSet<Integer> objectVars, ImmutableSet<Integer> contextVars, ImmutableSet<Integer> assuredVars, final ImmutableSet<Integer> allVars) {
		super(cost, cardinality, subjectVars, predicateVars, objectVars, contextVars, assuredVars, allVars);

		this.left = left;
		this.right = right;
	}

	protected AbstractBinaryPlanNode(final AbstractBinaryPlanNode from) {
		super(from);
		this.left = from.getLeft();
		this.right = from.getRight();
	}

	@Override
	public boolean equals(Object obj) {
		// The other node's canEquals must accept this one, then the superclass type check runs,
		// then left and right are compared with null-tolerant Objects.equal.
		return obj instanceof AbstractBinaryPlanNode && ((AbstractBinaryPlanNode)obj).canEquals(this) &&
			 super.equals(obj) && Objects.equal(left, ((AbstractBinaryPlanNode)obj).left) && Objects.equal(right, ((AbstractBinaryPlanNode)obj).right);
	}

	@Override
	public int hashCode() {
		int ret = super.hashCode();

		// A null child adds 0, so the hash is the type hash plus the hash of each child present.
		ret += left == null ? 0 : left.hashCode();
		ret += right == null ? 0 : right.hashCode();

		return ret;
	}

	@Override
	public final PlanNode getLeft() {
		return left;
	}

	@Override
	public final PlanNode getRight() {
		return right;
	}
}
