package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.SliceOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionModifier;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * <p>A slice operator which is like LIMIT and OFFSET in SPARQL.</p>
 */
final class SliceOp extends AbstractUnaryOperator implements SliceOperator, SolutionModifier {
    private long offset = 0L;
    /**
     * -1 means there is no limit; see hasLimit.
     */
    private long limit = -1L;
    private long emitted = 0L;
    private long seen = 0L;

    @Inject
    SliceOp(@Assisted IndexReader index, @Assisted Operator op, @Assisted("offset") long offset,
            @Assisted("limit") long limit) {
        super(index, op);
        this.offset = offset;
        this.limit = limit;
    }



    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {

        return "Slice" + ((hasLimit() || offset > 0) ? ("(" + (hasLimit() ? "limit=" + limit : "")
                + (offset > 0 ? (hasLimit() ? ", " : "") + "offset=" + offset : "") + ")") : " ");
    }

    private boolean hasMoreInput() throws OperatorException {
        // Once a limit is set and reached, no more input is pulled.
        return (hasLimit() && emitted < limit || !hasLimit()) && getArg().hasNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        while (hasMoreInput()) {
            Solution sol = getArg().next();
            long count = sol.getMultiplicity();

            // Assume:
            // O = offset
            // L = limit
            // R,R' = range of solutions used only for this check
            // e(n) = solution with multiplicity n

            // Check:
            // if O is in R, must take appropriate part of e(n) into account

            // 0 -------- O --------- L
            // e(3) O .. R
            //         . . .
            //          e(2) . . R'
            if (offset != 0 && offset > seen && offset < seen + count) {
                // The offset falls inside this solution's multiplicity, so only the part past the
                // offset is kept. For example, offset 5, seen 3 and count 4 give count 2 and seen
                // 5, which becomes 7 once count is added.
                long oldCount = count;
                count = seen + count - offset;
                seen += oldCount - count;
            }

            // add count to solutions seen so far
            seen += count;

            // does this solution _start_ the range
            if (seen <= offset) {
                // The whole solution lies within the offset, so it is dropped.
                continue;
            }
            
            // if this solution takes us above the limit, only emit up to limit
            if (hasLimit() && emitted + count >= limit) {
                // For example, limit 10, emitted 8 and count 5 give count 2.
                count = limit - emitted;
            }      

            emitted += count;

            // The input solution's multiplicity is changed in place and the same object is
            // returned.
            sol.setMultiplicity(count);

            return sol;
        }

        return endOfData();
    }

    @Override
    public boolean hasLimit() {
        return limit != -1;
    }
}
