package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ScanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OptimizerUtil {

	private static final Logger logger = LoggerFactory.getLogger(OptimizerUtil.class);

	private OptimizerUtil() {
	}

	private static boolean isEmptyOrSingleton(final PlanNode node) {
		return node.getType() == OperatorType.Empty || node.getType() == OperatorType.Singleton;
	}

	/**
	 * Returns whether the two nodes can be merge joined on the given join variable.
	 * 
	 * @return true if both sides are suitably sorted for a merge join
	 */
	public static boolean canMergeJoin(final int joinVar, final PlanNode left, final PlanNode right) {
		// -1 is what selectJoinVar returns when the sides share no assured variable.
		if (joinVar == JoinPlanNode.NO_JOIN_KEY) {
			return false;
		}

		// This parses as (sorted && compatible) || emptyOrSingleton, so Empty and Singleton inputs
		// count as sorted whatever their sort type.
		final boolean leftSorted = left.getSortType().isSorted() && left.getSortType().isCompatible(joinVar) || isEmptyOrSingleton(left);
		final boolean rightSorted = right.getSortType().isSorted() && right.getSortType().isCompatible(joinVar) || isEmptyOrSingleton(right);

		// Context checks apply only when both sides are scans; otherwise the sort flags alone
		// decide.
		if (left instanceof ScanNode && right instanceof ScanNode) {
			if (!leftSorted || !rightSorted) {
				if (logger.isDebugEnabled()) {
					logger.debug("cannot merge join because of compatibility\n\t" + left + "\n\t" + right);
				}
				return false;
			}

			final ScanNode leftScan = (ScanNode) left;
			final ScanNode rightScan = (ScanNode) right;

			// The context is encoded as -1 when absent, its index when bound, and 0 otherwise.
			// E.g. two contexts bound to index 7 compare equal, while two unbound contexts are
			// both 0.
			long leftContext = leftScan.getContext() == null ? -1 : leftScan.getContext().hasValue() ? leftScan.getContext().getIndex() : 0l;
			long rightContext = rightScan.getContext() == null ? -1 : rightScan.getContext().hasValue() ? rightScan.getContext().getIndex() : 0l;

			final IndexOrder leftOrder = leftScan.getOrder();
			final IndexOrder rightOrder = rightScan.getOrder();

			final boolean isLeftContextSorted = leftOrder.isContextFirst();
			final boolean isRightContextSorted = rightOrder.isContextFirst();

			// Both scans must agree on whether their index order puts the context first.
			if (isLeftContextSorted != isRightContextSorted) {
				if (logger.isDebugEnabled()) {
					logger.debug("cannot merge join because of context order\n\t" + left + "\n\t" + right);
				}
				return false;
			}

			if (isLeftContextSorted) {
				// With the context first, both sides need the same bound context and equal
				// named-graph arrays. Two unbound contexts (both 0) are rejected.
				if (leftContext != rightContext || (leftContext == 0 && rightContext == 0) || !Arrays.equals(leftScan.getNamedGraphs(),
				                                                                                             rightScan.getNamedGraphs())) {
					if (logger.isDebugEnabled()) {
						logger.debug("cannot merge join because of context range\n\t" + left + "\n\t" + right);
					}
					return false;
				}
			}
		}

		return leftSorted && rightSorted;
	}

	public static int selectJoinVar(final PlanNode left, final PlanNode right) {
		return selectJoinVar(null, left, right);
	}
	
	/**
	 * Determine what variable id to join on give two plan nodes. If {@link PlanVarInfo} 
	 * is not null, then this method uses var count info to determine what variable to use.
	 * 
	 * @param varInfo the plan var info (can be null)
	 * @param left the left node to join
	 * @param right the right node to join
	 * @return the variable id (dictionary id) that is common between nodes to join, -1 
	 * 		   if there are no common variables. 
	 */
	public static int selectJoinVar(final PlanVarInfo varInfo, final PlanNode left, final PlanNode right) {
		// retrieve common vars
		final Set<Integer> join = getCommonVars(left, right);

		// if none return -1
		if (join.isEmpty()) {
			return JoinPlanNode.NO_JOIN_KEY;
		}
		
		// if planVarInfo, use var count information determine var order to use
		if (varInfo != null) {
			// The comparator orders by var count, so max picks the common variable with the
			// highest count.
			return Ordering.from(new VarCountComparator(varInfo)).max(join);
		}
		
		// fallback, just grab the first variable
		return Iterables.getFirst(join, null);
	}
	
	/**
	 * Returns a live, unmodifiable view of the assured vars both nodes share, iterating in the
	 * left node's order. The fallback in selectJoinVar takes the first element of this view.
	 * Variables that are not assured are never join candidates.
	 */
	public static  Set<Integer> getCommonVars(final PlanNode left, final PlanNode right) {
		return Sets.intersection(left.getAssuredVars(), right.getAssuredVars());
	}

	/**
	 * Returns whether the node is a basic graph pattern: a scan, or an inner join without a condition whose two
	 * arguments are basic graph patterns.
	 */
	public static boolean isBGP(final PlanNode node) {
		if (node instanceof ScanNode) {
			return true;
		}
		if (node instanceof JoinPlanNode) {
			final JoinPlanNode join = (JoinPlanNode) node;
			return !join.isOuter() && join.getCondition() == null && isBGP(join.getLeft()) && isBGP(join.getRight());
		}
		return false;
	}


	private static final class VarCountComparator implements Comparator<Integer> {
		private final PlanVarInfo info;

		private VarCountComparator(final PlanVarInfo info) {
			this.info = info;
		}

		@Override
		public int compare(final Integer o1, final Integer o2) {
			return Ints.compare(info.getVarCount(o1),info.getVarCount(o2));
		}
	}

}
