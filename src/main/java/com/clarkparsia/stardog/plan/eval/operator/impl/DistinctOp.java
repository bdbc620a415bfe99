/*
 * Forwards each input solution whose multiplicity is above zero with its multiplicity reset to 1,
 * and drops solutions with zero or negative multiplicity. It never compares solutions with each
 * other, so duplicates disappear only when the input already carries each distinct solution once
 * with a count.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.DistinctOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Special operator to remove dublicates that assumes incoming solutions are
 * groups and sorted
 */
final class DistinctOp extends AbstractUnaryOperator implements
        DistinctOperator {

    @Inject
    public DistinctOp(@Assisted IndexReader connection, @Assisted Operator arg) {
        super(connection, arg);
    }

    @Override
	public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "Distinct";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Loops past skipped solutions so that one call returns at most one solution, or ends the
        // data.
        while (getArg().hasNext()) {
            Solution next = getArg().next();
            if (next.getMultiplicity() > 0) {
                // pass the solution through with its multiplicity set to one
                next.setMultiplicity(1);
                return next;
            }
        }
        return endOfData();
    }

}
