package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.clarkparsia.stardog.plan.aggregates.AggregateFunction;
import com.clarkparsia.stardog.plan.eval.operator.GroupByOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;

/**
 * <p>GROUP BY with aggregates. The whole input is read on the first call: solutions are grouped on the values of the
 * group variables, an unbound variable being a value of its own, and every aggregate is applied to the solutions of
 * each group. Then one solution per group is produced, in order of first appearance, holding the group variables and
 * the values of the aggregates, which are added to the reader's mappings; an aggregate without a value leaves its
 * variable unbound. With no group variable there is exactly one group, even for an empty input.</p>
 */
final class GroupOp extends AbstractUnaryOperator implements GroupByOperator {

	private final Solution mSolution;

	private final List<Integer> mGroupVars;

	private final int[] mGroupVarArray;

	private final Map<Integer, Aggregate> mAggregates;

	/**
	 * The groups with the functions of each aggregate variable, null until the input has been read
	 */
	private Iterator<Map.Entry<List<Long>, Map<Integer, AggregateFunction>>> mGroups;

	GroupOp(final IndexReader theReader, final Operator theArg, final Solution theSolution, final List<Integer> theGroupVars,
	        final Map<Integer, Aggregate> theAggregates) {
		super(theReader, theArg);

		mSolution = theSolution;
		mGroupVars = theGroupVars;
		mGroupVarArray = Ints.toArray(theGroupVars);
		mAggregates = theAggregates;
	}

	@Override
	public Collection<Integer> getGroupVars() {
		return mGroupVars;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Group(by=" + mGroupVars + ", aggregates=" + mAggregates + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mGroups == null) {
			mGroups = group().entrySet().iterator();
		}

		if (!mGroups.hasNext()) {
			return endOfData();
		}

		final Map.Entry<List<Long>, Map<Integer, AggregateFunction>> aGroup = mGroups.next();

		mSolution.clear();

		for (int i = 0; i < mGroupVarArray.length; i++) {
			mSolution.set(mGroupVarArray[i], aGroup.getKey().get(i));
		}

		for (Map.Entry<Integer, AggregateFunction> aFunction : aGroup.getValue().entrySet()) {
			final Value aValue = aFunction.getValue().getValue();

			mSolution.set(aFunction.getKey(), aValue == null ? Solution.ANY : getConnection().getMappings().add(aValue));
		}

		return mSolution;
	}

	private Map<List<Long>, Map<Integer, AggregateFunction>> group() throws OperatorException {
		final Map<List<Long>, Map<Integer, AggregateFunction>> aGroups = Maps.newLinkedHashMap();
		final ValueSolution aValueSolution = new ValueSolution();

		if (mGroupVarArray.length == 0) {
			aGroups.put(Longs.asList(), newFunctions());
		}

		while (getArg().hasNext()) {
			final Solution aSolution = getArg().next();

			if (aSolution.getMultiplicity() == 0) {
				continue;
			}

			final long[] aKey = new long[mGroupVarArray.length];
			for (int i = 0; i < aKey.length; i++) {
				aKey[i] = aSolution.get(mGroupVarArray[i]);
			}

			final List<Long> aKeyList = Longs.asList(aKey);
			Map<Integer, AggregateFunction> aFunctions = aGroups.get(aKeyList);
			if (aFunctions == null) {
				aFunctions = newFunctions();
				aGroups.put(aKeyList, aFunctions);
			}

			aValueSolution.set(aSolution, getConnection().getMappings());
			for (AggregateFunction aFunction : aFunctions.values()) {
				aFunction.apply(aValueSolution);
			}
		}

		return aGroups;
	}

	/**
	 * A new function for every aggregate, so each group aggregates on its own
	 */
	private Map<Integer, AggregateFunction> newFunctions() {
		final Map<Integer, AggregateFunction> aFunctions = Maps.newLinkedHashMap();

		for (Map.Entry<Integer, Aggregate> aAggregate : mAggregates.entrySet()) {
			aFunctions.put(aAggregate.getKey(), aAggregate.getValue().get());
		}

		return aFunctions;
	}
}
