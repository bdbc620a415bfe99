/*
 * Plan node for a property path between a start and an end variable, evaluated over a nested path
 * plan; PlanVarInfo walks getPath() with the same collector, then counts the start and end only
 * when unbound, without marking them as subject or object variables.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;

import java.util.Set;

/**
 * PropertyPathPlanNode
 *
 *
 */
public interface PropertyPathPlanNode extends PlanNode {
	Variable getPathStart();
	Variable getPathEnd();
	long getMinLength();
	PlanNode getPath();
	long[] getActiveGraph();
	Variable getContext();
	Set<Long> getFilteredValues();
	boolean isSortable();

	@Override
	PropertyPathPlanNodeBuilder toBuilder();

	PropertyPathPlanNode copy();

	/**
	 * PropertyPathPlanNodeBuilder
	 *
	 *
	 */
	interface PropertyPathPlanNodeBuilder extends PlanNodeBuilder<PropertyPathPlanNode> {
		long getMinLength();
		PropertyPathPlanNodeBuilder minLength(long inputLength);
		PlanNode getPath();
		PropertyPathPlanNodeBuilder path(PlanNode inputPath);
		Variable getPathStart();
		PropertyPathPlanNodeBuilder pathStart(Variable inputStart);
		Variable getPathEnd();
		PropertyPathPlanNodeBuilder pathEnd(Variable inputEnd);
		/**
		 * Takes graph ids as varargs, so a call with no arguments passes an empty array.
		 */
		PropertyPathPlanNodeBuilder activeGraph(final long... inputGraph);
		long[] getActiveGraph();
		PropertyPathPlanNodeBuilder context(Variable inputContext);
		PropertyPathPlanNodeBuilder cardinality(double inputCardinality);
		PropertyPathPlanNodeBuilder cost(double inputCost);
		PropertyPathPlanNodeBuilder filter(Set<Long> values);
		PropertyPathPlanNodeBuilder sort(SortType type);
		PropertyPathPlanNodeBuilder unsort();
		boolean isSortable();
	}
}
