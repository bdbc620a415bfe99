/*
 * Visitor over plan nodes, with one visit overload for each of the twenty-one concrete plan node
 * kinds, so any implementation must handle every kind. The visitors in PlanNodes are started by
 * passing them to a node's accept method, and ParentAwarePlanNodeVisitor builds on this interface.
 */
package com.clarkparsia.stardog.plan;

/**
 * A visitor of plan nodes which gets called with a particular plan node type.
 *
 */
public interface PlanNodeVisitor {

	void visit(MinusPlanNode theNode);

	void visit(ScanNode theNode);

	void visit(JoinPlanNode theNode);

	void visit(UnionPlanNode theNode);

	void visit(FilterPlanNode theNode);

	void visit(SingletonNode theNode);

	void visit(EmptyNode theNode);

	void visit(OrderPlanNode theNode);

	void visit(SortPlanNode theNode);

	void visit(ScopeNode theNode);

	void visit(PropertyFunctionPlanNode theNode);

	void visit(ReasoningPlanNode theNode);

	void visit(DistinctPlanNode theNode);

	void visit(ReducedPlanNode theNode);

	void visit(SlicePlanNode theNode);

	void visit(ProjectionPlanNode theNode);

	void visit(BindPlanNode theNode);

	void visit(GroupPlanNode theNode);

	void visit(ValuesPlanNode theNode);

	void visit(PropertyPathPlanNode thePlanNode);

	void visit(MaterialisationPlanNode theNode);
}
