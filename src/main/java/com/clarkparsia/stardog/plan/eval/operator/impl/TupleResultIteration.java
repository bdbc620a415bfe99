/*
 * hasNext pulls solutions until one with a positive multiplicity arrives, and each next call then
 * turns that current solution into a fresh binding set while counting down its remaining repeats.
 * Names are resolved to slots once, in the constructor. A binding is left out when its slot is
 * missing or out of range, holds Solution.ANY, or has no dictionary value. Operator errors surface
 * as QueryEvaluationException.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import java.util.List;
import java.util.NoSuchElementException;

import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.rdf.BindingSetIteration;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Turns the solutions of an operator into binding sets of the named variables. A solution with
 * multiplicity n is returned n times.
 */
final class TupleResultIteration implements BindingSetIteration<QueryEvaluationException> {
	private final Operator mOperator;

	private final List<String> mVarNames;

	/**
	 * Slot of each name, at the same index as in mVarNames; next() skips a negative slot.
	 */
	private final int[] mVarIds;

	private final MappingDictionary mDictionary;

	private Solution mCurrent;

	private long mRemaining = 0;

	TupleResultIteration(final Operator theOperator, final List<String> theVarNames, final MappingDictionary theDictionary, final PlanVarInfo theVarInfo) {
		mOperator = theOperator;
		mVarNames = theVarNames;
		mDictionary = theDictionary;
		mVarIds = new int[theVarNames.size()];
		for (int i = 0; i < mVarIds.length; i++) {
			mVarIds[i] = theVarInfo.getVarId(theVarNames.get(i));
		}
	}

	@Override
	public List<String> getBindingNames() {
		return mVarNames;
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		try {
			// Solutions with multiplicity 0 or less are skipped, since mRemaining stays at or
			// below 0: multiplicities 2, 0 and 1 give three binding sets.
			while (mRemaining <= 0) {
				if (!mOperator.hasNext()) {
					return false;
				}
				mCurrent = mOperator.next();
				mRemaining = mCurrent.getMultiplicity();
			}
			return true;
		}
		catch (OperatorException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public BindingSet next() throws QueryEvaluationException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		mRemaining--;

		// A new binding set on each call, so earlier rows stay separate objects while mCurrent is
		// reused for the repeats.
		MapBindingSet aBindings = new MapBindingSet(mVarIds.length);
		for (int i = 0; i < mVarIds.length; i++) {
			if (mVarIds[i] >= 0 && mVarIds[i] < mCurrent.size()) {
				long aId = mCurrent.get(mVarIds[i]);
				// the default graph (-1) has no value in the dictionary: a graph variable on it stays unbound
				Value aValue = aId != Solution.ANY ? mDictionary.getValue(aId) : null;
				if (aValue != null) {
					aBindings.addBinding(mVarNames.get(i), aValue);
				}
			}
		}
		return aBindings;
	}

	@Override
	public void close() throws QueryEvaluationException {
		try {
			mOperator.close();
		}
		catch (OperatorException e) {
			throw new QueryEvaluationException(e);
		}
	}
}
