/*
 * Produces an indented multi-line text of an operator tree by visiting it. Each operator writes
 * its own toString on one line at the current depth. Unary and binary operators raise the depth by
 * two spaces while their arguments are visited, then lower it again. The builder and indent are
 * shared across visits, so one renderer keeps appending over several render calls until reset is
 * called, while the static toString uses a fresh renderer each time.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.PlanUtil;
import com.google.common.base.Strings;

public final class StringRenderer implements OperatorVisitor {

	private StringBuilder builder = new StringBuilder();
	private int indent = 0;

	/**
	 * Needed before reusing a renderer for another tree, because render appends to whatever text
	 * is already in the builder.
	 */
	public void reset() {
		builder = new StringBuilder();
		indent = 0;
	}

	public static String toString(Operator op) {
		final StringRenderer renderer = new StringRenderer();
		return renderer.render(op);
	}

	public String render(Operator op) {
		op.accept(this);
		return builder.toString();
	}

	private String indentation() {
		return Strings.repeat(" ", indent);
	}

	public String toString() {
		return builder.toString();
	}

	private void renderUnary(final UnaryOperator op) {
		renderOperator(op);
		indent += 2;
		op.getArg().accept(this);
		indent -= 2;
	}

	/**
	 * The left argument is written before the right, both two spaces deeper than this operator.
	 * The indent is restored afterwards so that later siblings line up with this operator.
	 */
	private void renderBinary(final BinaryOperator op) {
		renderOperator(op);
		indent += 2;
		op.getLeftArg().accept(this);
		op.getRightArg().accept(this);
		indent -= 2;
	}

	private void renderOperator(final Operator op) {
		builder.append(indentation()).append(op.toString()).append("\n");
	}

	public void visit(PropertyPathOperator op) {
		renderOperator(op);
		indent += 2;

		String path = PlanUtil.toString(op.getPath());
		path = path.substring(0, path.lastIndexOf("\n"))
		          .replaceAll("\n", "\n" + indentation());

		builder.append(indentation()).append(path).append("\n");

		indent -= 2;
	}

	public void visit(ScanOperator op) {
		renderOperator(op);
	}

	public void visit(JoinOperator op) {
		renderBinary(op);
	}

	public void visit(MinusOperator op) {
		renderBinary(op);
	}

	public void visit(UnionOperator op) {
		renderBinary(op);
	}

	public void visit(ProjectionOperator op) {
		renderUnary(op);
	}

	public void visit(FilterOperator op) {
		renderUnary(op);
	}

	public void visit(OrderByOperator op) {
		renderUnary(op);
	}

	public void visit(SliceOperator op) {
		renderUnary(op);
	}

	public void visit(EmptyOperator op) {
		renderOperator(op);
	}

	public void visit(SingletonOperator op) {
		renderOperator(op);
	}

	public void visit(GroupByOperator op) {
		renderUnary(op);
	}

	public void visit(DistinctOperator op) {
		renderUnary(op);
	}

	public void visit(BindOperator op) {
		renderUnary(op);
	}

	public void visit(SortOperator op) {
		renderUnary(op);
	}

	public void visit(ReasoningOperator op) {
		renderUnary(op);
	}

	public void visit(PropertyFunctionOperator op) {
		renderOperator(op);
	}

	public void visit(ValuesOperator op) {
		renderOperator(op);
	}

	@Override
	public void visit(final IteratorOperator op) {
		renderOperator(op);
	}

	public void visit(MaterialisationOperator op) {
		renderOperator(op);
	}
}
