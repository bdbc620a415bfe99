package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtable;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * An iterator which performs a join over two
 * {@link com.clarkparsia.stardog.plan.eval.operator.Operator}s using a hash strategy,
 * hashing the left operator and, for outer joins, emitting the unjoined left solutions at the end.
 */
final class RightHashedOuterJoinOp extends AbstractHashJoinOp {

	private int leftKey;

	private int rightKey;

	/**
	 * The Hasbucket of values from the left operator
	 */
	private SolutionHashtable hashtable = null;

	private Iteration<Solution, OperatorException> matchIter;

	private Iteration<Solution, OperatorException> unmatchedIter;

	private boolean hasMore = true;

	private Operator leftOp;

	private Operator rightOp;

	private Solution matchedSolution;

	@Inject
	RightHashedOuterJoinOp(@Assisted IndexReader theConnection,
	                       @Assisted Solution theSolution,
	                       @Assisted("left") Operator theLeft,
	                       @Assisted("right") Operator theRight,
	                       @Assisted boolean isOuter,
	                       @Assisted ValueProvider theCondition,
	                       @Assisted int joinKey,
	                       @Assisted SolutionHashtableFactory theFactory,
	                       @Assisted int[] keys) {

		super(theConnection, theSolution, theLeft, theRight, isOuter, theCondition, theFactory, keys);
		this.leftKey = joinKey;
		this.rightKey = joinKey;
		// leftOp and rightOp mirror left and right.
		leftOp = left;
		rightOp = right;
	}

	@Override
	public void close() throws OperatorException {
		super.close();

		if (matchIter != null) {
			matchIter.close();
		}

		if (unmatchedIter != null) {
			unmatchedIter.close();
		}
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "RightOuterHashJoin("
			+ "keys=" + leftKey + "," + rightKey + " "
			+ (isOuter() ? " outer" : "")
			+ (mCondition == null ? "" : ", " + mCondition)
			+ ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (!hasMore) {
			return endOfData();
		}

		if (hashtable == null) {
			buildHashtable();
		}

		// if we're out of stuff in the matches or unmatched iterators advance again
		if (((matchIter == null || !matchIter.hasNext()) && unmatchedIter == null)) {
			hasMore = advance();
		}

		// Find the next match, if necessary
		while (matchIter != null && matchIter.hasNext()) {
			Solution match = matchIter.next();

			// Check all the variables in common once we've already matched against one var
			if (solution.join(match, matchedSolution) && (mCondition == null || canAdd(solution))) {
				// Marks the stored left copy so that the final outer pass skips it.
				match.setJoined(true);
				return solution;
			}

			// Assume that this was the last match, and try to advance the right next time.
			if (matchIter == null || !matchIter.hasNext()) {
				hasMore = advance();
			}
		}

		// We need to go through the unmatched tuples and produce them if they didn't
		// join at any point.
		if (isOuter && !hasMore && unmatchedIter == null) {
			unmatchedIter = hashtable.iteration();
			hasMore = true;
		}

		if (isOuter && unmatchedIter != null) {
			// Kept true so that later calls return here until the table walk ends.
			hasMore = true;

			while (unmatchedIter.hasNext()) {
				Solution s = unmatchedIter.next();
				if (!s.isJoined()) {
					return s;
				}
			}

			hasMore = false;
		}

		return endOfData();
	}

	/**
	 * Builds and initializes the hasbucket.
	 *
	 * @throws OperatorException
	 */
	private void buildHashtable() throws OperatorException {
		// The left side is built into the table and the right side probes it, the reverse of
		// HashJoinOp.
		hashtable = initHashtable(leftOp, rightOp);

		while (leftOp.hasNext()) {
			Solution t = leftOp.next();

			if (t.getMultiplicity() == 0) {
				// No need to put something in the hasbucket if it has 0
				// multiplicity.
				continue;
			}

			Solution copy = t.copy();
			// The table groups rows by this value, so it must be the left key column before add.
			copy.setValue(copy.get(leftKey));
			hashtable.add(copy);
		}

		// An empty left side yields no rows at all, outer or not.
		hasMore = hashtable.size() > 0;
	}

	private boolean advance() throws OperatorException {
		while (rightOp.hasNext()) {
			Solution rightSolution = rightOp.next();
			matchIter = hashtable.get(rightSolution, rightKey);

			// A right row whose lookup returns null is skipped; the loop moves on to the next one.
			if (matchIter != null) {
				matchedSolution = rightSolution;
				return true;
			}
		}

		return false;
	}
}
