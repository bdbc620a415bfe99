/*
 * Projects each input solution onto a new variable layout by copying values from input variables
 * to the output slots named in the projection's int-to-int map. One output solution is created
 * from the first input and then reused, so every call returns the same object with its mapped
 * slots and multiplicity overwritten. Inputs with zero multiplicity are dropped. The input's sort
 * order is kept only if the projection keeps its sort key.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.MultiplexingProjection;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ProjectionOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Implements a single projection operator as a unary operator
 */
final class SingleProjectionOp extends AbstractUnaryOperator implements ProjectionOperator {
    private MultiplexingProjection projection;
    private IntIntOpenHashMap keyMap;
    private Solution outputSolution = null;

    @Inject
    SingleProjectionOp(@Assisted IndexReader index, @Assisted Operator op, @Assisted MultiplexingProjection projection) {
        // If the projection contains the input's single sort key, the output stays sorted the same
        // way; otherwise it is reported as unsorted.
        super(index, op, projection.contains(op.getSortType().getSingleSortKey()) ? op.getSortType() : SortType.UNSORTED);
        Preconditions.checkArgument(!projection.isMultiplexed(),
                "Cannot use the single projection with a multiplex projection, the results will be incorrect");
        this.projection = projection;
        if (projection.projections().length == 1) {
            // keyMap stays null unless there is exactly one projection; in that case outputs carry
            // only the multiplicity and no bindings.
            this.keyMap = (IntIntOpenHashMap) projection.projections()[0];
        }
    }

    public MultiplexingProjection getProjection() {
        return projection;
    }

    public String toString() {
        return "Projection(" + projection + ")";
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    private boolean hasInput() throws OperatorException {
        return getArg().hasNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (hasInput()) {
            Solution input = getArg().next();
            // solutions with zero multiplicity produce no output and are skipped
            if (input.getMultiplicity() == 0) {
                continue;
            }
            if (outputSolution == null) {
                // Copying and then clearing the first input yields an empty solution built from
                // it, and this happens only once.
                outputSolution = input.copy();
                outputSolution.clear();
            }
            outputSolution.setMultiplicity(input.getMultiplicity());

            if (keyMap == null) {
                return outputSolution;
            }

            // These are HPPC's open-addressing arrays: each slot i with allocated[i] set holds an
            // input variable in keys[i] and its output slot in values[i].
            int[] keys = keyMap.keys;
            int[] values = keyMap.values;
            boolean[] allocated = keyMap.allocated;

            // copy each mapped input variable into its projected output slot
            for (int i = 0; i < allocated.length; i++) {
                if (allocated[i]) {
                    outputSolution.set(values[i], input.get(keys[i]));
                }
            }
            return outputSolution;
        }

        return endOfData();
    }   
}
