package com.clarkparsia.stardog.plan;

/**
 * A specialized plan node that represents an empty solution.
 */
public interface EmptyNode extends PlanNode {

	/**
	 * Narrows copy to EmptyNode so callers need no cast.
	 */
	EmptyNode copy();

	@Override
	PlanNodeBuilder<EmptyNode> toBuilder();
}
