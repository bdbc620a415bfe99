/*
 * Walks an operator tree, doing nothing of its own at any node. Unary operators pass on to their
 * argument, binary operators to both arguments, and leaves stop the walk. Subclasses override only
 * the operator kinds they care about and inherit the descent everywhere else. They can also
 * override unaryVisit or binaryVisit to change how every unary or binary kind descends at once.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public class BaseOperatorVisitor implements OperatorVisitor {

	@Override
	public void visit(ScanOperator op) {
	}

	@Override
	public void visit(PropertyPathOperator op) {
	}

	@Override
	public void visit(JoinOperator op) {
		binaryVisit(op);
	}

	@Override
	public void visit(UnionOperator op) {
		binaryVisit(op);
	}

	@Override
	public void visit(MinusOperator op) {
		binaryVisit(op);
	}
	
	@Override
	public void visit(ProjectionOperator op) {
		unaryVisit(op);
	}

	@Override
	public void visit(FilterOperator op) {
		unaryVisit(op);
	}

	@Override
	public void visit(OrderByOperator op) {
		unaryVisit(op);
	}
	
	@Override
	public void visit(SliceOperator op) {
		unaryVisit(op);
	}
	
	@Override
	public void visit(EmptyOperator op) {
	}

	@Override
	public void visit(SingletonOperator op) {
	}

	@Override
	public void visit(GroupByOperator op) {
		unaryVisit(op);
	}

	@Override
	public void visit(DistinctOperator op) {
		unaryVisit(op);
	}

	@Override
	public void visit(SortOperator op) {
		unaryVisit(op);
	}

	@Override
	public void visit(ReasoningOperator op) {
		unaryVisit(op);
	}
	
	@Override
	public void visit(BindOperator op) {
		unaryVisit(op);
	}
	
	@Override
	public void visit(PropertyFunctionOperator op) {
	}
	
	@Override
	public void visit(ValuesOperator op) {
	}
	
	/**
	 * A unary operator whose argument is null is skipped rather than dereferenced.
	 */
	protected void unaryVisit(UnaryOperator op) {
		if (op.getArg() != null) {
			op.getArg().accept(this);
		}
	}
	
	/**
	 * The left side is visited before the right, and neither argument is checked for null, unlike
	 * in unaryVisit.
	 */
	protected void binaryVisit(BinaryOperator op) {
		op.getLeftArg().accept(this);
		op.getRightArg().accept(this);
	}

	@Override
	public void visit(IteratorOperator op) {
	}
	
	@Override
	public void visit(MaterialisationOperator op) {
		unaryVisit(op);
	}
}
