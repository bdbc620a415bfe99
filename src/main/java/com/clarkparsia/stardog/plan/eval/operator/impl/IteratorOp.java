/*
 * Leaf operator that returns the solutions of the given iterator in order until the iterator is
 * exhausted. The size, variables and bound flag are reported exactly as given to the constructor
 * and are never checked against what the iterator holds.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.IteratorOperator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Leaf operator over solutions that are already computed, given as an iterator.</p>
 */
final class IteratorOp extends AbstractOperator implements IteratorOperator {

	private final Iterator<Solution> mSolutions;

	/**
	 * The number of solutions, -1 when it is not known
	 */
	private final int mSize;

	private final Collection<Integer> mVars;

	/**
	 * Whether the solutions are bound, shown in {@link #toString()}
	 */
	private final boolean mBound;

	IteratorOp(final Iterator<Solution> theSolutions, final int theSize, final Collection<Integer> theVars, final SortType theSortType,
	           final boolean isBound) {
		super(null, theSortType);

		mSolutions = theSolutions;
		mSize = theSize;
		mVars = theVars;
		mBound = isBound;
	}

	@Override
	public int getSize() {
		return mSize;
	}

	@Override
	public Collection<Integer> getVars() {
		return mVars;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Iterator(vars=" + mVars + ", size=" + mSize + (mBound ? ", bound" : "") + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Each solution is returned as the iterator yields it, without a copy.
		return mSolutions.hasNext() ? mSolutions.next() : endOfData();
	}
}
