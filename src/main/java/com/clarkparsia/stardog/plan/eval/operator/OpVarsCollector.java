/*
 * Computes two sets of variable ids for an operator tree by walking it with a visitor: the
 * variables every solution surely binds, and every variable bound anywhere. Each call makes a
 * fresh visitor, whose single set field carries the result up the walk. Binary operators copy the
 * left result, clear the field, visit the right side and then combine the two. Operators not
 * overridden here, such as filter, order by, slice, distinct, sort and materialisation, pass their
 * argument's set up unchanged.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;

public final class OpVarsCollector {

	public static Collection<Integer> getAssuredVars(Operator op) {
		AssuredVarsCollector visitor = new AssuredVarsCollector();
		op.accept(visitor);
		return visitor.assuredVars;
	}

	public static Collection<Integer> getAllVars(Operator op) {
		AllVarsCollector visitor = new AllVarsCollector();
		op.accept(visitor);
		return visitor.allVars;
	}

	/**
	 * Leaves replace the set with their own variables, so a leaf's result never includes what was
	 * collected before it.
	 */
	private final static class AssuredVarsCollector extends BaseOperatorVisitor {

		private Collection<Integer> assuredVars = Sets.newHashSet();

		@Override
		public void visit(final ScanOperator op) {
			assuredVars = Sets.newHashSet(op.getVars());
		}

		@Override
		public void visit(final ValuesOperator op) {
			assuredVars = Sets.newHashSet(op.getVars());
		}

		@Override
		public void visit(final PropertyFunctionOperator op) {
			assuredVars = Sets.newHashSet(op.getVars());
		}

		@Override
		public void visit(final PropertyPathOperator op) {
			assuredVars = Sets.newHashSet(op.getVars());
		}

		@Override
		public void visit(final ReasoningOperator op) {
			super.visit(op);
			assuredVars.addAll(op.getVars());
		}

		@Override
		public void visit(final BindOperator op) {
			super.visit(op);
			assuredVars.addAll(op.getVars());
		}

		/**
		 * For example, an argument assuring {1,2,3} under grouping on {1,4} leaves {1}.
		 */
		@Override
		public void visit(final GroupByOperator op) {
			super.visit(op);
			assuredVars.retainAll(op.getGroupVars());
		}

		/**
		 * Visits the argument and keeps only the projected variables that the argument already
		 * assured.
		 */
		@Override
		public void visit(final ProjectionOperator op) {
			super.visit(op);
			assuredVars.retainAll(Sets.newHashSet(op.getProjection().vars()));
		}

		/**
		 * The right side is never visited, so only the left argument's variables are assured.
		 */
		@Override
		public void visit(final MinusOperator op) {
			op.getLeftArg().accept(this);
		}

		/**
		 * An inner join assures the union of both sides, while an outer join assures only the left
		 * side, because the right may be unmatched. For example, left {1,2} and right {2,3} give
		 * {1,2,3} for an inner join and {1,2} for an outer one.
		 */
		@Override
		public void visit(final JoinOperator op) {
			op.getLeftArg().accept(this);
			HashSet<Integer> temp = Sets.newHashSet(assuredVars);

			if (!op.isOuter()) {
				assuredVars.clear();
				op.getRightArg().accept(this);
				assuredVars.addAll(temp);
			}
		}

		/**
		 * A union assures only the variables both sides assure, so left {1,2} and right {2,3} give
		 * {2}.
		 */
		@Override
		public void visit(final UnionOperator op) {
			op.getLeftArg().accept(this);
			HashSet<Integer> temp = Sets.newHashSet(assuredVars);

			assuredVars.clear();
			op.getRightArg().accept(this);

			assuredVars.retainAll(temp);
		}

		@Override
		public void visit(final IteratorOperator op) {
			this.assuredVars = Sets.newHashSet(op.getVars());
		}
	}

	private final static class AllVarsCollector extends BaseOperatorVisitor {

		private Collection<Integer> allVars = Sets.newHashSet();

		@Override
		public void visit(final ScanOperator op) {
			super.visit(op);
			allVars.addAll(op.getVars());
		}

		@Override
		public void visit(final ValuesOperator op) {
			super.visit(op);
			allVars.addAll(op.getVars());
		}

		@Override
		public void visit(final PropertyFunctionOperator op) {
			super.visit(op);
			allVars.addAll(op.getVars());
		}

		@Override
		public void visit(final PropertyPathOperator op) {
			super.visit(op);
			allVars.addAll(op.getVars());
		}

		@Override
		public void visit(final ReasoningOperator op) {
			super.visit(op);
			allVars.addAll(op.getVars());
		}

		@Override
		public void visit(BindOperator op) {
			super.visit(op);
			allVars.addAll(op.getVars());
		}

		/**
		 * The right side is collected into an emptied set and then merged. All binaries unite.
		 * For example, left {1,2} and right {2,3} gives {1,2,3}.
		 */
		@Override
		protected void binaryVisit(BinaryOperator op) {
			op.getLeftArg().accept(this);

			HashSet<Integer> tmp = Sets.newHashSet(allVars);
			allVars.clear();

			op.getRightArg().accept(this);
			allVars.addAll(tmp);
		}

		@Override
		public void visit(IteratorOperator op) {
			allVars = Sets.newHashSet(op.getVars());
		}
	}
}
