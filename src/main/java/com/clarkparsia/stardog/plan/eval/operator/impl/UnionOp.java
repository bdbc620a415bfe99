package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.UnionOperator;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * When the sort key is negative, all of the left stream comes before the right. Otherwise both
 * streams are merged by that key, with at most one solution held back per side.
 */
final class UnionOp extends AbstractBinaryOperator implements UnionOperator {

    private Solution pendingLeft = null;
    private Solution pendingRight = null;

    private final SolutionComparator comparator;

    @Inject
    UnionOp(@Assisted final IndexReader connection, @Assisted("left") final Operator leftArg, @Assisted("right") final Operator rightArg, @Assisted final SortType sortType) {
        super(connection, leftArg, rightArg, sortType);

        comparator = new SolutionComparator(getSortType().getSingleSortKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Union (sort key=" + getSortType().getSingleSortKey() + ")";
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution skipTo(final Solution target, SolutionComparator comparator) throws OperatorException {
        // Skipping in order is only possible when the comparator's join key is this union's sort
        // key; otherwise the base implementation is used.
        if (getSortType().getSingleSortKey() != comparator.getJoinKey()) {
            return super.skipTo(target, comparator);
        }

        // if there are no more results
        if (!hasNext()) {
            return endOfData();
        }

        // get the current solution
        final Solution current = next();
        // if it is greater than or equal to the target then return it
        if (comparator.compare(target, current) <= 0) {
            return current;
        }

        // The solution taken by next() is below target and is dropped; the search goes on from the
        // held-back solutions.
        Solution result = null;

        final Operator leftArg = getLeftArg();
        final Operator rightArg = getRightArg();

        // If pending left / right is null, try to get it
        if (pendingLeft == null && leftArg.hasNext()) {
            pendingLeft = leftArg.next();
        }
        if (pendingRight == null && rightArg.hasNext()) {
            pendingRight = rightArg.next();
        }

        // No results left in either side, return end of data
        if (pendingLeft == null && pendingRight == null) {
            result = endOfData();
        }
        else if (pendingLeft != null && pendingRight == null) {
            // The held-back left solution is kept if it already reaches target; otherwise the left
            // side skips ahead.
            pendingLeft = comparator.compare(target, pendingLeft) <= 0 ? pendingLeft : getLeftArg().skipTo(target, comparator);
            result = takePendingLeft();
        }
        else if (pendingRight != null && pendingLeft == null) {
            pendingRight = comparator.compare(target, pendingRight) <= 0 ? pendingRight : getRightArg().skipTo(target, comparator);
            result = takePendingRight();
        }
        // Carry on as if we just called computeNext in the first place
        else {
            // Each side is advanced on its own to reach target, and then the smaller of the two is
            // emitted, as in computeNext.
            pendingLeft = comparator.compare(target, pendingLeft) <= 0 ? pendingLeft : getLeftArg().skipTo(target, comparator);
            pendingRight = comparator.compare(target, pendingRight) <= 0 ? pendingRight : getRightArg().skipTo(target, comparator);

            if (pendingLeft == null && pendingRight == null) {
                result = endOfData();
            }
            else if (pendingLeft != null && pendingRight == null) {
                result = takePendingLeft();
            }
            else if (pendingRight != null && pendingLeft == null) {
                result = takePendingRight();
            }
            else {
                // Uses the field comparator; past the key check above it orders on the same key as
                // the argument.
                result = this.comparator.compare(pendingLeft, pendingRight) <= 0 ? takePendingLeft() : takePendingRight();
            }
        }

        /*
         * After execution of one of the paths above:
         *
         * 1. result references the next result
         * 2. pending{Left,Right} is after result (or is null when no more results)
         */

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        Solution result = null;

        final Operator leftArg = getLeftArg();
        final Operator rightArg = getRightArg();

        // no need to sort left and right, just combine them
        if (getSortType().getSingleSortKey() < 0) {
            if (leftArg.hasNext()) {
                result = leftArg.next();
            }
            else if (rightArg.hasNext()) {
                result = rightArg.next();
            }
            else {
                result = endOfData();
            }
        }
        // merge the sorted left and right streams
        else {
            // Only the side that was emitted last has to be refilled; the other still holds its
            // solution.
            if (pendingLeft == null && leftArg.hasNext()) {
                pendingLeft = leftArg.next();
            }
            if (pendingRight == null && rightArg.hasNext()) {
                pendingRight = rightArg.next();
            }

            if (pendingLeft == null && pendingRight == null) {
                result = endOfData();
            }
            else if (pendingLeft != null && pendingRight == null) {
                result = takePendingLeft();
            }
            else if (pendingRight != null && pendingLeft == null) {
                result = takePendingRight();
            }
            else {
                // takePendingLeft emits the left solution, so ties go left first. Example: keys 3
                // and 3 emit left, and right stays held back.
                result = comparator.compare(pendingLeft, pendingRight) <= 0 ? takePendingLeft() : takePendingRight();
            }
        }

        return result;

    }

    /**
     * Returns and clears the held-back left solution, or signals end of data when none is held.
     */
    private Solution takePendingLeft() {
        // always note that tmp might be null
        Solution tmp = pendingLeft;
        pendingLeft = null;
        return tmp == null ? endOfData() : tmp;
    }

    /**
     * Returns and clears the held-back right solution, or signals end of data when none is held.
     */
    private Solution takePendingRight() {
        // always note that tmp might be null
        Solution tmp = pendingRight;
        pendingRight = null;
        return tmp == null ? endOfData() : tmp;
    }

}
