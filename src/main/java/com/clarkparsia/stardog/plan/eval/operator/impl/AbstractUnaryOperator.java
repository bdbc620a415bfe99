/*
 * Holds the single input operator of a unary operator and passes the reader and sort type to
 * AbstractOperator. It closes the input when it is closed, and the sort type defaults to unsorted.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.UnaryOperator;

/**
 * <p>
 * Defines a base class for an operator with 1 input.
 * </p>
 *
 */
public abstract class AbstractUnaryOperator extends AbstractOperator implements UnaryOperator {

	private Operator arg;

	protected AbstractUnaryOperator(final IndexReader reader, final Operator arg) {
		this(reader, arg, SortType.UNSORTED);
	}

	protected AbstractUnaryOperator(final IndexReader reader,
	                                final Operator arg,
	                                final SortType sortType) {
		super(reader, sortType);

		this.arg = arg;
	}

	@Override
	public Operator getArg() {
		return arg;
	}

	/**
	 * Runs the inherited close first, then closes the argument when it is not null. An override
	 * that skips super.close leaves the input open.
	 */
	@Override
	public void close() throws OperatorException {
		super.close();
		if (arg != null) {
			arg.close();
		}
	}
}
