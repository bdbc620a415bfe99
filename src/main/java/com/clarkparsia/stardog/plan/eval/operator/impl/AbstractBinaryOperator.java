/*
 * Holds the two input operators of a binary operator and passes the reader and sort type up to
 * AbstractOperator. It closes both inputs when it is closed, and the sort type defaults to
 * unsorted when none is given.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.BinaryOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;

/**
 * <p>
 * Defines a base class for a binary operator.
 * </p>
 *
 */
abstract class AbstractBinaryOperator extends AbstractOperator implements BinaryOperator {

	protected final Operator left;

	protected final Operator right;

	protected AbstractBinaryOperator(final IndexReader reader,
									 final Operator left,
									 final Operator right) {
		this(reader, left, right, SortType.UNSORTED);
	}

	protected AbstractBinaryOperator(final IndexReader reader,
									 final Operator left,
									 final Operator right,
									 final SortType sortType) {
		super(reader, sortType);

		this.left = left;
		this.right = right;
	}

	/**
	 * A null argument is skipped. Left is closed before right, so if closing left throws, right is
	 * not closed.
	 */
	@Override
	public void close() throws OperatorException {
		if (left != null) {
			left.close();
		}

		if (right != null) {
			right.close();
		}
	}

	@Override
	public final Operator getLeftArg() {
		return left;
	}

	@Override
	public Operator getRightArg() {
		return right;
	}
}
