/*
 * Walks a plan tree pre-order, calling the overridable defaultVisit hook on a node before its
 * children; subclasses override that hook or single visit methods. Property path, values and scope
 * nodes never reach the hook. A scope visits its member nodes and then its orders.
 */
package com.clarkparsia.stardog.plan;

public class BasePlanNodeVisitor implements PlanNodeVisitor {
	/**
	 * Does nothing by default, so the plain visitor only traverses.
	 */
	protected void defaultVisit(final PlanNode node) { }

	/**
	 * The hook runs on the parent, then the left subtree is walked, then the right.
	 */
	protected void binaryVisit(final BinaryPlanNode node) {
		defaultVisit(node);
		node.getLeft().accept(this);
		node.getRight().accept(this);
	}

	protected void unaryVisit(final UnaryPlanNode node) {
		defaultVisit(node);
		// A missing child ends the descent right after the hook.
		if (node.getArg() != null) {
			node.getArg().accept(this);
		}
	}

	@Override
	public void visit(PropertyPathPlanNode n) {

	}

	@Override
	public void visit(ScanNode node) {
		defaultVisit(node);
	}

	@Override
	public void visit(MinusPlanNode node) {
		binaryVisit(node);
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
	public void visit(SingletonNode node) {
		defaultVisit(node);
	}

	@Override
	public void visit(EmptyNode node) {
		defaultVisit(node);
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
		defaultVisit(node);
	}

	@Override
	public void visit(ReasoningPlanNode node) {
		unaryVisit(node);
	}

	@Override
	public void visit(ScopeNode node) {
		// The scope itself is not passed to defaultVisit; only its members and orders are visited.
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
