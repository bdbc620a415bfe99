package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;

/**
 * <p>Evaluates a property path whose start and end both have a value: it produces one solution when the end can be
 * reached from the start, and none otherwise. The path is walked from the start with the end left free in the path
 * plan, and the walk stops at the first time the end is reached. With an unbound context there is one solution for
 * each graph in which the end is reached.</p>
 */
final class PropertyPathExistsOp extends PropertyPathOp {

	private boolean mFound = false;

	PropertyPathExistsOp(final IndexReader theReader,
	                     final Solution theSolution,
	                     final PlanNode thePath,
	                     final long theMinLength,
	                     final Variable theStart,
	                     final Variable theEnd,
	                     final Variable theContext,
	                     final long[] theActiveGraph,
	                     final DefaultTranslator.TranslateVisitor theTranslator) {
		super(theReader, theSolution, thePath, theMinLength, theStart, theEnd, theContext, theActiveGraph,
		      ImmutableSet.of(theEnd.getIndex()), theTranslator);

		freeEnd();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mFound) {
			return endOfData();
		}

		final Solution aSolution = super.computeNext();

		// without a graph to tell the answers apart, the first one is the only one
		mFound = aSolution != null && !isContextFree();

		return aSolution;
	}
}
