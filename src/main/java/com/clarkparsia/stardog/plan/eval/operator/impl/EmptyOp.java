/*
 * Describes an operator with no reader that ends at once: the first computeNext call returns
 * endOfData.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.eval.operator.EmptyOperator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;

/**
 * Operator that produces no solutions.
 */
final class EmptyOp extends AbstractOperator implements EmptyOperator {

	EmptyOp() {
		super(null);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		return endOfData();
	}

	@Override
	public String toString() {
		return "Empty";
	}
}
