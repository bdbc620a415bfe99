/*
 * Base for plan nodes with exactly one child: it stores that child beside the cost, cardinality
 * and variable-position sets held by the parent class, and folds the child into equality and
 * hashing.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

public abstract class AbstractUnaryPlanNode extends AbstractPlanNode implements UnaryPlanNode {
	private final PlanNode arg;

	protected AbstractUnaryPlanNode(final PlanNode arg, final double cost, final double cardinality,
	                                final ImmutableSet<Integer> subjectVars, final ImmutableSet<Integer> predicateVars,
	                                final ImmutableSet<Integer> objectVars, final ImmutableSet<Integer> contextVars,
	                                final ImmutableSet<Integer> assuredVars, final ImmutableSet<Integer> allVars) {

		super(cost, cardinality, subjectVars, predicateVars, objectVars, contextVars, assuredVars, allVars);

		this.arg = arg;
	}

	protected AbstractUnaryPlanNode(final AbstractUnaryPlanNode node) {
		super(node);

		this.arg = node.arg;
	}

	@Override
	public boolean equals(Object o) {
		// Asks the other object's canEquals about this one, so a subclass can refuse equality with
		// a plain instance; the child comparison is null-safe.
		return o instanceof AbstractUnaryPlanNode &&
				((AbstractUnaryPlanNode)o).canEquals(this) &&
				super.equals(o) &&
				Objects.equal(this.arg, ((UnaryPlanNode) o).getArg());
	}

	@Override
	public int hashCode() {
		// A null child contributes 0, so a childless node still hashes.
		final int result = (arg == null ? 0 : arg.hashCode());
		return super.hashCode() + result;
	}

	@Override
	public final PlanNode getArg() {
		return arg;
	}

}
