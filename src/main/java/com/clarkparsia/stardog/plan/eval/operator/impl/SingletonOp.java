/*
 * Emits one given solution a single time and then reports end of data; the same object is also
 * returned by getSolution.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.SingletonOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * <p>Physical singleton operator which produces its single solution exactly once.</p>
 */
final class SingletonOp extends AbstractOperator implements SingletonOperator {

    /**
     * Set at construction and cleared by the first computeNext, so any later call ends the stream.
     */
    private boolean pending = true;
    private final Solution solution;

    @Inject
    public SingletonOp(@Assisted Solution solution) {
        super(null);
        this.solution = solution;
    }

    @Override
    public String toString() {
        // An empty solution prints as "Singleton()".
        return "Singleton(" + (solution.isEmpty() ? "" : solution) + ")";
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (!pending) {
            return endOfData();
        }
        pending = false;
        return solution;
    }

    @Override
    public Solution getSolution() {
        return solution;
    }
}
