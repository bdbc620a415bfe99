package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.MinusOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.List;

/**
 * <p>MINUS as SPARQL 1.1 defines it: a left solution is removed when some right solution is compatible with it and
 * the two share at least one bound variable. Only the variables the two sides can share are compared. The right side
 * is read into memory on the first call; with no variable in common nothing is removed and the right side is not
 * read.</p>
 */
final class MinusOp extends AbstractBinaryOperator implements MinusOperator {

	private final int[] mVars;

	/**
	 * Copies of the right solutions, null until the right side has been read
	 */
	private List<Solution> mRightSolutions;

	MinusOp(final IndexReader theReader, final Operator theLeft, final Operator theRight, final Collection<Integer> theVars) {
		super(theReader, theLeft, theRight, theLeft.getSortType());

		mVars = Ints.toArray(theVars);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Minus(vars=" + Ints.asList(mVars) + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mRightSolutions == null) {
			mRightSolutions = Lists.newArrayList();

			if (mVars.length > 0) {
				while (right.hasNext()) {
					final Solution aSolution = right.next();

					if (aSolution.getMultiplicity() > 0) {
						mRightSolutions.add(aSolution.copy());
					}
				}
			}
		}

		while (left.hasNext()) {
			final Solution aSolution = left.next();

			if (aSolution.getMultiplicity() > 0 && !isRemoved(aSolution)) {
				return aSolution;
			}
		}

		return endOfData();
	}

	private boolean isRemoved(final Solution theLeft) {
		for (Solution aRight : mRightSolutions) {
			boolean aShared = false;
			boolean aCompatible = true;

			for (int aVar : mVars) {
				final long aLeftValue = theLeft.get(aVar);
				final long aRightValue = aRight.get(aVar);

				if (aLeftValue != 0 && aRightValue != 0) {
					if (aLeftValue != aRightValue) {
						aCompatible = false;
						break;
					}

					aShared = true;
				}
			}

			if (aShared && aCompatible) {
				return true;
			}
		}

		return false;
	}
}
