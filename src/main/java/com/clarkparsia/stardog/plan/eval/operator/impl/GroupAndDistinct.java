/*
 * Emits each distinct input solution the first time it appears, with multiplicity 1, and drops
 * later equal ones. It works by remembering every emitted solution in an in-memory table, so it
 * needs no input order, and memory grows with the number of distinct solutions.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.DistinctOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtable;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * An operator that does grouping and distinct at the same time by 'remember'
 * which solutions we've seen before
 */
final class GroupAndDistinct extends AbstractUnaryOperator implements
		DistinctOperator {
	/**
	 * Holds a copy of every solution emitted so far, for the whole life of the operator.
	 */
	private SolutionHashtable hashtable = new SimpleMemSolutionHashtable();

	@Inject
	GroupAndDistinct(@Assisted IndexReader connection, @Assisted Operator arg) {
		super(connection, arg);
	}

	@Override
    public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
    public void close() throws OperatorException {
		super.close();
	}

	@Override
    public String toString() {
		return "GroupAndDistinct";
	}

	@Override
    protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			Solution next = getArg().next();
			if (!hashtable.contains(next)) {
				// The copy stored in the table is the very object returned, so the multiplicity of
				// 1 set below is also on the stored entry; the input's own object is left
				// untouched.
				next = next.copy();
				hashtable.add(next);
				next.setMultiplicity(1);
				return next;
			}
		}

		return endOfData();
	}
}
