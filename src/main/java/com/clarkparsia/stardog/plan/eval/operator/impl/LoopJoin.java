/*
 * Joins two operators with nested loops. On the first computeNext, init buffers the right operator
 * into a list, leaving out zero-multiplicity solutions, and moves to the first left solution.
 * After that, each left solution with positive multiplicity is joined against a fresh iteration of
 * that list. For an outer join, a left solution that matched nothing is returned on its own. The
 * needsReset flag then makes the next call move to the next left solution and restart the right
 * iteration.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * An operator which performs a simple nested loops join over two {@link com.clarkparsia.stardog.plan.eval.operator.Operator}s. It
 * scans the right operator's tuples for each tuple produced by the left relation. This strategy is less efficient
 * for larger inputs but can be used as a last-resort fallback.
 *
 */
final class LoopJoin extends JoinOp {

	private Solution currentLeft = null;

	private boolean matched = false;

	private Iteration<Solution, OperatorException> rightIter;

	private SolutionList rightList;

	private final SolutionListBuilderFactory listBuilderFactory;

	/**
	 * Being true at construction makes init run exactly once, on the first call.
	 */
	private boolean started = true;

	private boolean needsReset = false;

	@Inject
	LoopJoin(@Assisted IndexReader theConnection,
	         @Assisted Solution theSolution,
	         @Assisted("left") Operator theLeft,
	         @Assisted("right") Operator theRight,
	         @Assisted boolean isOuter,
	         @Assisted ValueProvider theCondition,
	         @Assisted SolutionListBuilderFactory theListBuilderFactory) {
		super(theConnection, theSolution, theLeft, theRight, isOuter, theCondition);
		listBuilderFactory = theListBuilderFactory;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "LoopJoin"
			+ (isOuter() ? "(outer=true" + (mCondition != null ? ", " + mCondition : "") + ")" : "");
	}

	@Override
	public void close() throws OperatorException {
		super.close();

		if (rightIter != null) {
			rightIter.close();
		}
	}

	private boolean advanceLeft() throws OperatorException {
		matched = false;

		currentLeft = null;

		while (getLeftArg().hasNext()) {
			Solution t = getLeftArg().next();

			// Zero-multiplicity left solutions are skipped, so currentLeft always has positive
			// multiplicity or is null.
			if (t.getMultiplicity() == 0 && !getLeftArg().hasNext()) {
				currentLeft = null;
				break;
			}
			else if (t.getMultiplicity() > 0) {
				currentLeft = t;
				break;
			}
		}

		return currentLeft != null;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (started) {
			started = false;

			init();
		}
		else if (needsReset) {
			// The result is ignored because a null currentLeft is caught by the check just below,
			// which ends the data.
			advanceLeft();
			rightIter = rightList.iteration();
			needsReset = false;
		}

		if (currentLeft == null) {
			return endOfData();
		}

		// This loop is only left through a return or the break taken when the left side runs out.
		while (currentLeft.getMultiplicity() > 0) {
			Solution tr = rightIter.hasNext() ? rightIter.next() : null;
			// tr is null when the buffered list is empty, which falls through to the
			// exhausted-right branch. Only outer joins test the extra condition.
			if (tr != null && tr.getMultiplicity() >= 0 && solution.join(currentLeft, tr) && (!isOuter || mCondition == null || canAdd(solution))) {
				matched = true;
				return solution;
			}
			else if (!rightIter.hasNext()) {
				// Each left solution gets a new iteration over the buffered list, so the old one
				// is closed first.
				rightIter.close();

				if (!matched && isOuter()) {
					// The left solution is returned unjoined without advancing; advancing happens
					// on the next call through needsReset.
					return emitUnmatched();
				}
				else {
					if (advanceLeft()) {
						rightIter = rightList.iteration();
					}
					else {
						break;
					}
				}
			}
		}

		return endOfData();
	}

	private void init() throws OperatorException {
		if (currentLeft == null && getLeftArg().hasNext()) {
			advanceLeft();
		}

		if (rightIter == null) {
			// buffer the right side into a list since it is iterated
			// once for every left solution.
			SolutionList.Builder builder = listBuilderFactory.create();

			while (right.hasNext()) {
				Solution solution = right.next();

				if (solution.getMultiplicity() == 0) {
					// Skip solutions with multiplicity 0, they add
					// nothing to the join.
					continue;
				}

				builder.add(solution.copy());
			}

			rightList = builder.build();
			rightIter = rightList.iteration();
		}

	}

	/**
	 * Resets matched and hands back the current left solution, leaving currentLeft in place until
	 * the next call advances it.
	 */
	private Solution emitUnmatched() throws OperatorException {
		matched = false;
		Solution unmatched = currentLeft;
		needsReset = true;
		return unmatched;
	}
}
