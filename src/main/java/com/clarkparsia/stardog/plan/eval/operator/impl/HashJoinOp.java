package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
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
 * {@link com.clarkparsia.stardog.plan.eval.operator.Operator}s using a hash strategy.
 */
final class HashJoinOp extends AbstractHashJoinOp {

	private final int leftKey;

	private final int rightKey;

	/**
	 * The Hasbucket of values from the right operator
	 */
	private SolutionHashtable hashtable = null;

	/**
	 * For outer joins keeps track of whether or not the current left solution was matched by
	 * any right solutions.
	 */
	private boolean matched = false;

	private Iteration<Solution, OperatorException> matches;

	private boolean hasMore = true;

	private Solution leftSolution = null;

	private Solution reusable = null;

	@Inject
	HashJoinOp(@Assisted IndexReader theConnection,
	           @Assisted Solution theSolution,
	           @Assisted("left") Operator theLeft,
	           @Assisted("right") Operator theRight,
	           @Assisted boolean isOuter,
	           @Assisted ValueProvider theCondition,
	           @Assisted int joinKey,
	           @Assisted SolutionHashtableFactory theFactory,
	           @Assisted int[] keys) {
		// Both sides are probed and stored on the same join key.
		super(theConnection, theSolution, theLeft, theRight, isOuter, theCondition, theFactory, keys);
		this.leftKey = joinKey;
		this.rightKey = joinKey;
	}

	@Override
	public void close() throws OperatorException {
		super.close();

		if (matches != null) {
			matches.close();
		}
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "HashJoin("
			+ "keys=" + leftKey + "," + rightKey
			+ (isOuter() ? " outer" : "")
			+ (mCondition != null ? ", " + mCondition : "")
			+ ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// False once the right side proved empty or the left side ran out.
		if (!hasMore) {
			return endOfData();
		}

		// On the first call, the right side is read fully into the table.
		if (hashtable == null) {
			buildHashtable();
		}

		if (matches == null || !matches.hasNext()) {
			hasMore = advanceLeft();
		}

		// Find the next match, if necessary
		while (matches != null && matches.hasNext()) {
			Solution match = matches.next();

			// Check all the variables in common once we've already matched against one var
			if (solution.join(leftSolution, match) && (!isOuter || mCondition == null || canAdd(solution))) {
				matched = true;
				return solution;
			}

			// Assume that this was the last match, and try to advance the left next time.
			if (matches == null || !matches.hasNext()) {
				// Outer join whose left row joined nothing: the left row is returned alone, and
				// the next call advances left.
				if (isOuter && !matched) {
					return leftSolution;
				}

				if (!advanceLeft()) {
					return endOfData();
				}
			}
		}

		return endOfData();
	}

	/**
	 * Builds and initializes the hasbucket.
	 *
	 * @throws OperatorException
	 */
	private void buildHashtable() throws OperatorException {
		hashtable = initHashtable(right, left);

		while (right.hasNext()) {
			Solution t = right.next();

			// Rows with zero multiplicity contribute nothing and are kept out of the table.
			if (t.getMultiplicity() == 0) {
				// No need to put something in the hasbucket if it has 0
				// multiplicity.
				continue;
			}

			Solution copy = t.copy();
			// The table groups rows by this value, so it must be the right key column before add.
			copy.setValue(copy.get(rightKey));
			hashtable.add(copy);
		}

		// An empty right side ends the operator at the next call.
		hasMore = hashtable.size() > 0;
	}

	/**
	 * Allocated once, sized by the first left solution that needs it, and reused for every later
	 * probe.
	 */
	private Solution reusableSolution(int size) {
		if (reusable == null) {
			reusable = new DefaultSolution(size);
		}

		return reusable;
	}

	private boolean advanceLeft() throws OperatorException {
		do {
			if (!left.hasNext()) {
				leftSolution = null;
				return false;
			}

			leftSolution = left.next();
			matched = false;

			matches = hashtable.get(leftSolution, leftKey);

			if (matches != null && matches.hasNext()) {
				break;
			}

			// A left key of 0 is unbound, so every right row becomes a candidate. Otherwise the
			// table is probed again with the reusable solution.
			matches = leftSolution.get(leftKey) == 0
					  ? hashtable.iteration()
					  : this.hashtable.get(reusableSolution(leftSolution.size()), leftKey);

			if (matches != null && matches.hasNext()) {
				break;
			}

			// No matches: an outer join still emits the left solution on its own
			if (isOuter) {
				matches = Iterations.singletonIteration(leftSolution);
				break;
			}
		} while (true);

		return true;
	}

	@Override
	public Solution skipTo(Solution rightSolution, SolutionComparator rightComparator) throws OperatorException {
		if (hashtable == null) {
			buildHashtable();
		}

		// Skips only forward. Left moves only when no current row exists or it sorts before the
		// target; then matches are recomputed for the new row.
		if (leftSolution == null || rightComparator.compare(leftSolution, rightSolution) < 0) {
			leftSolution = left.skipTo(rightSolution, rightComparator);

			if (leftSolution == null) {
				return endOfData();
			}

			matches = this.hashtable.get(leftSolution, leftKey);
		}

		return computeNext();
	}
}
