/*
 * Narrows PlanNode so that copy returns a SingletonNode and toBuilder builds one.
 */
package com.clarkparsia.stardog.plan;

public interface SingletonNode extends PlanNode {
	SingletonNode copy();

	@Override
	PlanNodeBuilder<SingletonNode> toBuilder();
}
