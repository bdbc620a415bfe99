package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.ValuesOperator;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Value;

/**
 * <p>VALUES: produces one solution per row of the inline data. A variable without a value in a row stays unbound.
 * The values are turned into ids, adding them to the reader's mappings, when the operator is built. Every row is
 * written into the one given solution, so a caller that keeps a row has to copy it.</p>
 */
final class ValuesOp extends AbstractOperator implements ValuesOperator {

	private final Solution mSolution;

	private final Collection<Integer> mVars;

	/**
	 * Each row as pairs of variable and id, one after the other
	 */
	private final List<long[]> mRows = Lists.newArrayList();

	private Iterator<long[]> mIterator;

	ValuesOp(final IndexReader theReader, final Solution theSolution, final Collection<Integer> theVars,
	         final Iterable<? extends IntObjectMap<Value>> theBindings) {
		super(theReader);

		mSolution = theSolution;
		mVars = theVars;

		final MappingDictionary aMappings = theReader.getMappings();
		for (IntObjectMap<Value> aBinding : theBindings) {
			final long[] aRow = new long[aBinding.size() * 2];
			int i = 0;

			for (IntObjectCursor<Value> aCursor : aBinding) {
				aRow[i++] = aCursor.key;
				aRow[i++] = aCursor.value == null ? Solution.ANY : aMappings.add(aCursor.value);
			}

			mRows.add(aRow);
		}
	}

	@Override
	public Collection<Integer> getVars() {
		return mVars;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Values(vars=" + mVars + ", rows=" + mRows.size() + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mIterator == null) {
			mIterator = mRows.iterator();
		}

		if (!mIterator.hasNext()) {
			return endOfData();
		}

		final long[] aRow = mIterator.next();

		mSolution.clear();
		for (int i = 0; i < aRow.length; i += 2) {
			mSolution.set((int) aRow[i], aRow[i + 1]);
		}

		return mSolution;
	}
}
