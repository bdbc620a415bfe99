/*
 * Shared base for binary join operators. It holds the outer flag, an optional join condition and
 * the Solution to fill, and gives subclasses canAdd to test a candidate row against that
 * condition.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.JoinOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueSolution;

abstract class JoinOp extends AbstractBinaryOperator implements JoinOperator {

    protected final boolean isOuter;

    protected final ValueProvider mCondition;

    protected final Solution solution;

    protected JoinOp(final IndexReader reader, Solution soln, Operator leftArg, Operator rightArg, boolean isOuter,
                     ValueProvider cond) {
        // The output order follows the left input; with no left input it is UNSORTED.
        super(reader, leftArg, rightArg, leftArg == null ? SortType.UNSORTED : leftArg.getSortType());

        this.solution = soln;
        this.isOuter = isOuter;
        mCondition = cond;
    }

    @Override
    public final ValueProvider getCondition() {
        return mCondition;
    }

    @Override
    public final boolean isOuter() {
        return isOuter;
    }

    /**
     * A null condition accepts every row. Otherwise the row is wrapped with the connection's
     * mappings and evaluated, and an evaluation error rejects the row instead of propagating.
     */
    protected final boolean canAdd(Solution row) {
        if (mCondition == null) {
            return true;
        }

        mCondition.setSolution(new ValueSolution(row, getConnection().getMappings()));
        try {
            return mCondition.isTrue();
        } catch (ValueProviderException e) {
            return false;
        }
    }
}
