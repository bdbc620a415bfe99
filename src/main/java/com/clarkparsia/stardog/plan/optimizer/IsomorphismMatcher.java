package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * <p>
 * Decides whether two plan nodes compute the same solutions up to a consistent renaming of their variables. Scans,
 * joins, unions, empty and singleton nodes are compared structurally; any other node only matches a node equal to it
 * with the same variables. A negative answer is always safe: it only means a reuse is missed.
 * </p>
 * <p>
 * The matcher keeps the state of the last {@link #match} call: {@link #isIsomorphic()} and {@link #getCorrespondence()}
 * describe that call until the next one.
 * </p>
 */
final class IsomorphismMatcher {

	/**
	 * Variables of the second node mapped to the variables of the first node
	 */
	private final Map<Integer, Integer> mSecondToFirst = Maps.newHashMap();

	private final Map<Integer, Integer> mFirstToSecond = Maps.newHashMap();

	private boolean mIsomorphic = false;

	/**
	 * Matches the two nodes and returns this matcher, which then holds the result.
	 */
	public IsomorphismMatcher match(final PlanNode theFirst, final PlanNode theSecond) {
		mSecondToFirst.clear();
		mFirstToSecond.clear();
		mIsomorphic = matchNodes(theFirst, theSecond);
		if (!mIsomorphic) {
			mSecondToFirst.clear();
			mFirstToSecond.clear();
		}
		return this;
	}

	public boolean isIsomorphic() {
		return mIsomorphic;
	}

	/**
	 * Returns the variable correspondence of the last match: each variable of the second node mapped to the variable
	 * of the first node that takes its place. Empty when the nodes did not match.
	 */
	public Map<Integer, Integer> getCorrespondence() {
		return ImmutableMap.copyOf(mSecondToFirst);
	}

	private boolean matchNodes(final PlanNode theFirst, final PlanNode theSecond) {
		if (theFirst.getType() != theSecond.getType()) {
			return false;
		}

		if (theFirst instanceof ScanNode && theSecond instanceof ScanNode) {
			return matchScans((ScanNode) theFirst, (ScanNode) theSecond);
		}
		else if (theFirst instanceof JoinPlanNode && theSecond instanceof JoinPlanNode) {
			final JoinPlanNode aFirst = (JoinPlanNode) theFirst;
			final JoinPlanNode aSecond = (JoinPlanNode) theSecond;

			// conditions are not renamed, so joins with conditions must be equal
			return aFirst.getJoinType() == aSecond.getJoinType()
			       && aFirst.getOuterType() == aSecond.getOuterType()
			       && Objects.equal(aFirst.getCondition(), aSecond.getCondition())
			       && (aFirst.getCondition() == null || sameVars(aFirst, aSecond))
			       && matchKey(aFirst.getJoinKey(), aSecond.getJoinKey())
			       && matchNodes(aFirst.getLeft(), aSecond.getLeft())
			       && matchNodes(aFirst.getRight(), aSecond.getRight());
		}
		else if (theFirst instanceof UnionPlanNode && theSecond instanceof UnionPlanNode) {
			final UnionPlanNode aFirst = (UnionPlanNode) theFirst;
			final UnionPlanNode aSecond = (UnionPlanNode) theSecond;

			return matchNodes(aFirst.getLeft(), aSecond.getLeft()) && matchNodes(aFirst.getRight(), aSecond.getRight());
		}
		else if (theFirst.getType() == OperatorType.Empty || theFirst.getType() == OperatorType.Singleton) {
			return true;
		}
		else {
			return theFirst.equals(theSecond) && sameVars(theFirst, theSecond);
		}
	}

	/**
	 * Nodes that are matched by equality keep their variables, so each of them must map to itself.
	 */
	private boolean sameVars(final PlanNode theFirst, final PlanNode theSecond) {
		if (!theFirst.getAllVars().equals(theSecond.getAllVars())) {
			return false;
		}
		for (int aVar : theFirst.getAllVars()) {
			if (!matchVar(aVar, aVar)) {
				return false;
			}
		}
		return true;
	}

	private boolean matchKey(final int theFirst, final int theSecond) {
		if (theFirst == JoinPlanNode.NO_JOIN_KEY || theSecond == JoinPlanNode.NO_JOIN_KEY) {
			return theFirst == theSecond;
		}
		return matchVar(theFirst, theSecond);
	}

	private boolean matchScans(final ScanNode theFirst, final ScanNode theSecond) {
		return Arrays.equals(theFirst.getNamedGraphs(), theSecond.getNamedGraphs())
		       && matchVariable(theFirst.getSubject(), theSecond.getSubject())
		       && matchVariable(theFirst.getPredicate(), theSecond.getPredicate())
		       && matchVariable(theFirst.getObject(), theSecond.getObject())
		       && matchVariable(theFirst.getContext(), theSecond.getContext());
	}

	private boolean matchVariable(final Variable theFirst, final Variable theSecond) {
		if (theFirst == null || theSecond == null) {
			return theFirst == theSecond;
		}

		if (theFirst.hasValue() != theSecond.hasValue()) {
			return false;
		}

		if (theFirst.hasValue() && !theFirst.getValue().equals(theSecond.getValue())) {
			return false;
		}

		final boolean aFirstNamed = Variable.isAddressableName(theFirst.getName());
		final boolean aSecondNamed = Variable.isAddressableName(theSecond.getName());
		if (aFirstNamed != aSecondNamed) {
			return false;
		}

		return !aFirstNamed || matchVar(theFirst.getName(), theSecond.getName());
	}

	/**
	 * Records that the second variable takes the place of the first one, failing when either is already paired
	 * with another variable.
	 */
	private boolean matchVar(final int theFirst, final int theSecond) {
		final Integer aFirst = mSecondToFirst.get(theSecond);
		final Integer aSecond = mFirstToSecond.get(theFirst);

		if (aFirst == null && aSecond == null) {
			mSecondToFirst.put(theSecond, theFirst);
			mFirstToSecond.put(theFirst, theSecond);
			return true;
		}

		return aFirst != null && aSecond != null && aFirst == theFirst && aSecond == theSecond;
	}
}
