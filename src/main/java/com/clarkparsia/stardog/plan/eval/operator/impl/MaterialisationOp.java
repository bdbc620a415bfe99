/*
 * Caches an operator's output so the same rows can be read again elsewhere in a plan. In
 * MATERIALISATION mode, built with an input operator, each row passes through unchanged while a
 * copy goes to the builder, and the list is built when the input ends. In REUSE mode, built from
 * another MaterialisationOp and a variable mapping, rows are read from that op's finished list and
 * their columns renamed. A reuse operator needs its source to have been read to the end first,
 * since only then is the source's solutionList assigned.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.MaterialisationOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;

class MaterialisationOp extends AbstractUnaryOperator implements MaterialisationOperator {

    /**
     * Opened on the first reuse call from the source's list.
     */
    private Iteration<Solution, OperatorException> reuseIteration = null;

    /**
     * Stays null until computeMaterialise finds the input exhausted.
     */
    private SolutionList solutionList;
    private final SolutionList.Builder builder;

    private final MaterialisationOp sourceOp;
    /**
     * Maps source column to target column; null in MATERIALISATION mode.
     */
    private final IntIntOpenHashMap columnMap;

    /**
     * A single instance is returned for every reused row, so its contents change on the next call.
     */
    private DefaultSolution reusedSolution = null;

    @Inject
    MaterialisationOp(@Assisted IndexReader reader,
	                  @Assisted Operator op,
                      @Assisted SolutionList.Builder builder) {
        super(reader, op, op.getSortType());

        this.columnMap = null;
        this.sourceOp = null;
        this.builder = builder;
    }

    @Inject
    MaterialisationOp(@Assisted IndexReader reader,
	                  @Assisted MaterialisationOp op,
                      @Assisted Map<Integer, Integer> varNameMap) {
        // No input operator is passed, which is what makes getMode report REUSE.
        super(reader, null, op.getSortType());

        this.columnMap = new IntIntOpenHashMap(varNameMap.size());
        this.sourceOp = op;
        this.builder = null;

        for (Map.Entry<Integer, Integer> entry : varNameMap.entrySet()) {
            columnMap.put(entry.getKey(), entry.getValue().intValue());
        }
    }

    protected Iteration<Solution, OperatorException> iteration() throws OperatorException {
        return solutionList.iteration();
    }

    @Override
    public void accept(OperatorVisitor v) {
        v.visit(this);
    }


    @Override
    protected Solution computeNext() throws OperatorException {
        switch (getMode()) {
            case MATERIALISATION:
                return computeMaterialise();
            case REUSE:
                return computeReuse();
            default:
                return endOfData();
        }
    }

    protected Solution computeReuse() throws OperatorException {
        if (reuseIteration == null) {
            reuseIteration = sourceOp.iteration();
        }

        GlobalTimer.start("mtr.reuse");
        Solution result = reuseIteration.hasNext()
                                                   ? mapReuseSolution(reuseIteration.next())
                                                   : endOfData();
        GlobalTimer.stop("mtr.reuse");
        return result;
    }

    protected Solution computeMaterialise() throws OperatorException {
        final Solution result = getArg().hasNext() ? getArg().next() : null;

        if (result != null) {
            GlobalTimer.start("mtr.cache");
            // A copy is stored because an input such as IndexScan returns the same Solution
            // object, refilled, on each call.
            builder.add(result.copy());
            GlobalTimer.stop("mtr.cache");

            return result;
        }
        else {
            GlobalTimer.start("mtr.cache");
            solutionList = builder.build();
            GlobalTimer.stop("mtr.cache");

            return endOfData();
        }
    }

    /**
     * Loads the row, clears every source column to 0, then writes each source column's value from
     * the original row into its target column. With map {2: 5} and column 2 holding 40, column 2
     * ends as 0 and column 5 as 40. Reading from row rather than from reusedSolution lets swaps
     * such as {1: 2, 2: 1} work whatever the iteration order.
     */
    protected Solution mapReuseSolution(Solution row) {
        if (reusedSolution == null) {
            // Sized from the first row only.
            reusedSolution = new DefaultSolution(row.size());
        }

        this.reusedSolution.set(row);

        // HPPC open hash maps keep keys and values in slot arrays, and allocated marks the
        // occupied slots.
        for (int i = 0; i < columnMap.keys.length; i++) {
            if (columnMap.allocated[i]) {
                reusedSolution.set(columnMap.keys[i], 0);
            }
        }

        for (int i = 0; i < columnMap.keys.length; i++) {
            if (columnMap.allocated[i]) {
                reusedSolution.set(columnMap.values[i], row.get(columnMap.keys[i]));
            }
        }

        return reusedSolution;
    }

    /**
     * Gets the mode that materialisation is running in.
     *
     * @return the operator mode
     */
    @Override
    public MODE getMode() {
        return getArg() != null ? MODE.MATERIALISATION : MODE.REUSE;
    }

    @Override
    public String toString() {
        return "Materialisation(" + getMode() + ")";
    }


}
