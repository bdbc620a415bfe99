package com.selrobex.stardog.reasoning.equality;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.UpdatablePriorityQueue;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.BindsVariables;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.OperatorVisitor;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionFactory;
import com.selrobex.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 *
 * Canonicalize the variables in the solution
 *
 */
final class CanonicalizeOperator extends AbstractUnaryOperator implements ReasoningOperator {

    /**
     * Connection to the equality index
     */
    private final EqualityIndexConnection mEqualityIndexConnection;

    /**
     * An array of flags to indicate if the given variable slot should be
     * canonicalized.  If the array is too small for an index, then it is
     * not canonicalized.
     */
    private final boolean[] mCanonicalize;

    /**
     * Maximum possible solution, used for {@link Solution sorted operators}. No other solution can ever be greater
     * than this solution.
     */
    private final Solution mMaxSolution;

    /**
     * If {@link #getBoundVars()} is non-empty, then we may get results which are ordered incorrectly.
     */
    private final UpdatablePriorityQueue<Solution> mCanonicalQueue;

    /**
     * The next generated solution that is not in canonical form (e.g., canonicalize the result from the arg operator)
     *
     * It should be noted that this solution could be returned as the result as well, when the canonicalization leaves
     * the results in order.
     */
    private Solution mNextNonCanonical;

    /**
     * A solution used for holding the canonical values of the current non-canonical solution
     */
    private Solution mCanonicalSolution;

    /**
     * Solution used when one of the inputs has been skipped in implementing {@link #computeSkipTo(com.selrobex.stardog.plan.eval.operator.Solution)}
     *
     * Note that it might be possible to optimize this so that the solution doesn't actually have to be allocated
     * when the operator is unsorted.
     */
    private final Solution mSkipSolution;

    /**
     * Tuple used for skipping through the equality index
     */
    private final MutableEqualityTuple mSkipTuple;

    /**
     * It is possible for the equality index to be exhausted without the arg also being exhausted, but if the arg is
     * exhausted, so is the index, so we only enter an IO back to check the index if it has not been totally exhausted.
     */
    private boolean mEqualityIndexExhausted;

    /**
     * Opens its own equality index connection, which close() releases.
     */
    CanonicalizeOperator(ExecutionContext theContext,
                         Operator theArg,
                         Set<Integer> theIgnoreVars) {
        this(theContext,
             theArg,
             theIgnoreVars,
             theContext.getConnection().as(ReasonerConnection.class).get().openEqualityIndexConnection());
    }

    CanonicalizeOperator(ExecutionContext theContext,
                         Operator theArg,
                         EqualityIndexConnection theConn) {
        this(theContext, theArg, ImmutableSet.of(), theConn);
    }

    private CanonicalizeOperator(ExecutionContext theContext,
                                 Operator theArg,
                                 Set<Integer> theIgnoreVars,
                                 EqualityIndexConnection theConn) {
        super(theContext, theArg, theArg.getSortType());

        Preconditions.checkArgument(theArg instanceof BindsVariables, "Operator should implement %s: %s", BindsVariables.class, theArg);

        final SolutionFactory<?> aSolutionFactory = theContext.getSolutionFactory();
        mEqualityIndexConnection = theConn;
        // An empty index lets computeSkipTo skip in the arg alone from the start.
        mEqualityIndexExhausted = mEqualityIndexConnection.size() == 0;
        mCanonicalQueue = new UpdatablePriorityQueue<>(comparator());
        // This single buffer is overwritten by every canonicalize call; anything kept past the
        // next call must be copied.
        mCanonicalSolution = aSolutionFactory.variables(theArg.getVars()).newSolution();

        // which variables should be canonicalized
        final Set<Integer> aBindVars = ((BindsVariables) theArg).getBoundVars();
        // Flags are indexed by variable number, sized to the largest bound variable plus one. For
        // example, bound {2, 5} gives length 6 with slots 0, 1, 3 and 4 false. Ignored variables
        // stay false.
        mCanonicalize = aBindVars.isEmpty()
                        ? new boolean[0]
                        : new boolean[1 + Ordering.natural().max(aBindVars)];
        aBindVars.forEach(theVarIndex -> mCanonicalize[theVarIndex] = !theIgnoreVars.contains(theVarIndex));

        final int aSortKey = getSortType().getSingleSortKey();
        // Only a single sort key is supported; a negative key leaves the sentinel and skip
        // solutions null.
        if (aSortKey >= 0) {
            mMaxSolution = aSolutionFactory.variables(Collections.singleton(aSortKey)).newSolution();
            mSkipSolution = mMaxSolution.copy();
            // The sentinel holds Long.MAX_VALUE in the sort slot, so it compares at or above every
            // real solution. It also marks the end of the arg.
            mMaxSolution.set(aSortKey, Long.MAX_VALUE);
        }
        else {
            mSkipSolution = null;
            mMaxSolution = null;
        }
        // The placeholder values are replaced by setID before each seek.
        mSkipTuple = EqualityTuples.mutable(Long.MAX_VALUE, Long.MAX_VALUE);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();
        Operator aArg = getArg();
        // Without a sort order, each solution is canonicalized as it arrives and no queue is
        // needed.
        if (!getSortType().isSorted()) {
            if (aArg.hasNext()) {
                return canonicalize(aArg.next());
            }
            return endOfData();
        }

        // get the first item from the arg if we don't already have it
        if (mNextNonCanonical == null) {
            mNextNonCanonical = getNextNonCanonical(aArg);
        }
        return computeSortedNext(aArg);
    }

    private Solution computeSortedNext(Operator aArg) throws OperatorException {
        final Comparator<Solution> aSolutionComparator = comparator();
        // since the queue is either exhausted or matches the comparator of the solutions, we know that any
        // solutions in the sort order generated after a solution in the queue has been returned will be
        // greater than the solution in the heap. Therefore, process the next arg solution until the heap
        // will always contain the smallest solution.
        while (mCanonicalQueue.isEmpty() ||
               aSolutionComparator.compare(mCanonicalQueue.peek(), mNextNonCanonical) >= 0) {
            // An identity check against the sentinel. The loop is reached with the sentinel only
            // when the queue is empty, because queued solutions compare below it. Then both the
            // arg and the queue are exhausted.
            if (mNextNonCanonical == mMaxSolution) {
                return endOfData();
            }

            Solution aSolution = canonicalize(mNextNonCanonical);
            final int aCmp = aSolutionComparator.compare(aSolution, mNextNonCanonical);

            // if we canonicalized a result without changing it, then just return it.
            // We still need to advance to the next non-canonicalized solution to populate the queue
            if (aCmp == 0) {
                // Setting null makes computeNext fetch the next arg solution. The returned value
                // is the shared buffer and stays valid only until the next call.
                mNextNonCanonical = null;
                return aSolution;
            }

            // The next raw solution is read before deciding, because it bounds what may be
            // returned now.
            mNextNonCanonical = getNextNonCanonical(aArg);

            // we should only put a canonical solution on the queue if we know it is less than the next
            // non canonical solution. If the queue is currently empty AND there is nothing remaining
            // from the arg operator that will be in sort order before this item, then we can just
            // return this result. The next time next() is called the function with exit on the second
            // line since our queue will still be empty.
            // if ( queue is empty AND the canonical solution is less than next ) then
            //     return the canonical solution
            if (mCanonicalQueue.isEmpty() &&
                aSolutionComparator.compare(aSolution, mNextNonCanonical) <= 0) {
                return aSolution;
            }
            // A copy is queued because canonicalize reuses one buffer for every call.
            mCanonicalQueue.add(aSolution.copy());
        }

        return mCanonicalQueue.remove();
    }

    private Solution getNextNonCanonical(Operator theOp) throws OperatorException {
        return theOp.hasNext()
               ? theOp.next()
               : mMaxSolution;
    }

    /**
     * Fill the shared canonical solution with the canonical values of the input.
     *
     * @param theInput non canonical input solution
     * @return canonical solution
     */
    private Solution canonicalize(Solution theInput) throws OperatorException {
        theInput.forEach(theCursor -> {
            try {
                long aVal = theCursor.value;
                // Variables beyond the flag array, or with a false flag, are copied unchanged.
                // Every variable of the input is written.
                if (mCanonicalize.length > theCursor.name && mCanonicalize[theCursor.name]) {
                    aVal = mEqualityIndexConnection.getCanonical(aVal);
                }
                mCanonicalSolution.set(theCursor.name, aVal);
            }
            catch (IndexException e) {
                // IndexException is checked and cannot leave the lambda, so it is wrapped.
                throw new OperatorException(e);
            }
        });
        return mCanonicalSolution;
    }

    /**
     * Skips to the next non canonical solution, based on the operator skipping to the given target.  If the requested target
     * it beyond the last solution, returns {@link #mMaxSolution}
     *
     * @param theOp skippable operator to skip
     * @param theTarget the target to skip to
     * @return next non-canonical solution, or {@link #mMaxSolution} if no solution exists
     * @throws OperatorException
     */
    private Solution skipToNonCanonical(Operator theOp, long theTarget) throws OperatorException {
        mSkipSolution.set(getSortType().getSingleSortKey(), theTarget);
        Solution aResult = theOp.skipTo(mSkipSolution);
        // A null result from the arg's skip is turned into the sentinel, so callers never see
        // null.
        return aResult == null ? mMaxSolution : aResult;
    }

    @Override
    public Solution computeSkipTo(Solution theTargetSoln) throws OperatorException {
        Preconditions.checkState(mSortType.isSorted(), "Cannot skip in unsorted operators");
        final Comparator<Solution> aComparator = comparator();
        final int aSortVar = getSortType().getSingleSortKey();
        final long aTarget = theTargetSoln.get(aSortVar);

        // dump all canonical solutions that are less than the target from the heap
        while (!mCanonicalQueue.isEmpty()) {
            Solution aMinCanonical = mCanonicalQueue.peek();
            int aCmp = aComparator.compare(aMinCanonical, theTargetSoln);
            if (aCmp >= 0) {
                break;
            }
            mCanonicalQueue.remove();
        }

        Operator aArg = getArg();
        // With the index exhausted, every remaining value is its own canonical, so a plain skip in
        // the arg gives correct order.
        if (mEqualityIndexExhausted) {
            // Skips only when the pending solution is missing or still below the target; a pending
            // solution at or past the target is kept.
            if (mNextNonCanonical == null || aComparator.compare(mNextNonCanonical, theTargetSoln) < 0) {
                mNextNonCanonical = skipToNonCanonical(aArg, aTarget);
            }
        }
        else {
            // figure out where our next nonCanonical should be
            if (mNextNonCanonical == null) {
                mNextNonCanonical = getNextNonCanonical(aArg);
            }

            // A new iterator is opened for each skip and closed by try-with-resources, so index
            // position is never kept between calls.
            try (final PeekingSkippingIterator<EqualityTuple> mEqualityIterator = SkippingIterators.peekingIterator(mEqualityIndexConnection.iterator())) {
                EqualityTuple aEqTuple = null;
                long aNonCanonical;
                // Loops while the arg's next raw sort value is still below the target.
                while ((aNonCanonical = mNextNonCanonical.get(aSortVar)) < aTarget) {
                    // The index is only re-sought when the current tuple is behind the arg value;
                    // otherwise the same tuple is reused.
                    if (aEqTuple == null || aEqTuple.getID() < aNonCanonical) {
                        mSkipTuple.setID(aNonCanonical);
                        aEqTuple = mEqualityIterator.skipTo(mSkipTuple);
                        // Once the seek finds nothing, no later arg value has an index entry.
                        // After that the arg can be skipped directly to the target.
                        mEqualityIndexExhausted = aEqTuple == null;
                    }

                    // A value with no entry in the index is its own canonical.
                    long aCanonical = aEqTuple != null && aEqTuple.getID() == aNonCanonical ? aEqTuple.getCanonical() : aNonCanonical;

                    // The canonical value is at or past the target, so this solution may belong at
                    // or after the target even though its raw value is below it. Every arg
                    // solution with this same raw value is canonicalized into the queue instead of
                    // being skipped.
                    if (aCanonical >= aTarget) {
                        // we might be skipping to a solution where the canonical value
                        // should be before the current NonCanonical solution, in which case
                        // we can't just skip past it to canonicalize the next one. Just
                        // drain the values matching this ID to the heap.
                        while (mNextNonCanonical != null) {
                            // the comparator should prevent us from adding elements that are
                            // larger than the target if the target belongs to a previous parent.
                            Solution aCanonicalSoln = canonicalize(mNextNonCanonical);
                            mCanonicalQueue.add(aCanonicalSoln.copy());
                            // Draining stops at the first arg solution with a different sort value
                            // and leaves mNextNonCanonical null; the skip that follows sets it
                            // again.
                            mNextNonCanonical = aArg.hasNext() && aArg.peek().get(aSortVar) == aNonCanonical
                                                ? aArg.next()
                                                : null;
                        }
                    }

                    // Since the canonical variant on the eq solutions returned by the equality index
                    // might not map 1:1 with the non-canonical solutions coming from the arg, we
                    // need to make sure that we continue to skip within the arg in case there
                    // is another non-canonical value between this result, and the last result.
                    // i.e. a = b, b = c and arg returns b, and b (two separate solutions)
                    // If we skipped to b, then if we want to skip to c, we have to check next for
                    // another b.
                    // To avoid unnecessary work, we will try to skip as far as we can using the
                    // eq index and still stay below the target.

                    // If the tuples have not been exhausted, look at the next element
                    // as determined by the comparator.
                    // if a = b, b = c, b = d0, c = d1
                    // aEqTuple.getID() => b == ID
                    final long aNextID =
                            mEqualityIndexExhausted
                                ? aTarget // we have exhausted all other values, just move to the next
                                // candidate eq value if it is greater than what we found
                                : aEqTuple.getID() > aNonCanonical
                                    ? aEqTuple.getID() // b = d0
                                    // we found 1 value equal to the current value on the arg, but are there more
                                    : mEqualityIterator.hasNext()
                                        ? mEqualityIterator.peek().getID() // b = d1
                                        : aTarget;

                    // We could be skipping the row which is bigger than next but still less
                    // than the target. If the last row in the eq table matches our non-canonical,
                    // mNextID == aTarget == aNonCanonical. (target = aNonCanonical + 1).
                    mNextNonCanonical = skipToNonCanonical(aArg, Math.min(aTarget, aNextID));
                }
            }
        }

        // The merge loop then returns the smallest solution from either the queue or the arg.
        return computeSortedNext(aArg);
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        // Closes the index connection after the arg operator is closed.
        mEqualityIndexConnection.close();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Canonicalize" + getVars();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        mCanonicalQueue.clear();
        mNextNonCanonical = null;
        mEqualityIndexExhausted = mEqualityIndexConnection.size() == 0;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return ((BindsVariables)getArg()).getBoundVars();
    }
}
