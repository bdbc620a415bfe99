/*
 * Walks a plan tree depth first, calling currentParent with a node before visiting its children
 * and resetParent afterwards, so subclasses can tell which node owns the one being visited. Scans,
 * singletons, empty, values, property path and property function nodes are visited as no-ops. A
 * scope visits its member nodes and then its orders without being marked as parent.
 */
package com.clarkparsia.stardog.plan;

public class BaseParentAwarePlanNodeVisitor extends ParentAwarePlanNodeVisitor {
	/**
	 * The left subtree is fully visited before the right one, both with this node as the current
	 * parent.
	 */
	protected void binaryVisit(final BinaryPlanNode node) {
		currentParent(node);
		node.getLeft().accept(this);
		node.getRight().accept(this);
		resetParent();

	}

	protected void unaryVisit(final UnaryPlanNode node) {
		currentParent(node);
		// A unary node with no child still has its parent set and reset.
		if (node.getArg() != null) {
			node.getArg().accept(this);
		}
		resetParent();
	}

	@Override
	public void visit(PropertyPathPlanNode n) {

	}

	@Override
	public void visit(ScanNode node) {

	}

	@Override
	public void visit(JoinPlanNode node) {
		binaryVisit(node);
	}

	@Override
	public void visit(UnionPlanNode node) {
		binaryVisit(node);
	}

	@Override
	public void visit(FilterPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(MinusPlanNode node) {
		binaryVisit(node);
	}

	@Override
	public void visit(SingletonNode node) {

	}

	@Override
	public void visit(EmptyNode node) {
	}

	@Override
	public void visit(OrderPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(SortPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(PropertyFunctionPlanNode node) {

	}

	@Override
	public void visit(ReasoningPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(ScopeNode node) {
		// Members and orders are visited under whatever parent is already current, since the scope
		// itself is not set as parent.
		for (final PlanNode n : node.getAllNodes()) {
			n.accept(this);
		}

		for (final OrderPlanNode n : node.getOrders()) {
			n.accept(this);
		}
	}

	@Override
	public void visit(DistinctPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(ReducedPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(SlicePlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(ProjectionPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(BindPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(GroupPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(ValuesPlanNode node) {

	}

	@Override
	public void visit(MaterialisationPlanNode node) {
		unaryVisit(node);
	}
}
