package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;

/**
 * The root of an executable operator tree: returns the solutions of the translated plan that have a
 * positive multiplicity, and keeps the index reader the plan runs against.
 */
final class PlanOperatorExecution extends AbstractUnaryOperator {

	PlanOperatorExecution(final Operator theOperator, final IndexReader theReader) {
		super(theReader, theOperator, theOperator.getSortType());
	}

	/**
	 * The visitor sees the plan's operators, not this wrapper.
	 */
	@Override
	public void accept(final OperatorVisitor theVisitor) {
		getArg().accept(theVisitor);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			Solution aSolution = getArg().next();
			if (aSolution.getMultiplicity() > 0) {
				return aSolution;
			}
		}
		return endOfData();
	}

	@Override
	public String toString() {
		return getArg().toString();
	}
}
