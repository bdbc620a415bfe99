package com.clarkparsia.stardog.plan;

import java.util.Collection;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.optimizer.OptimizerUtil;
import com.google.common.collect.ImmutableList;

/**
 * Estimates the number of solutions of a join. A tree of inner joins over scans is estimated by the
 * statistics as a whole; other joins are estimated from the cardinalities of their arguments.
 */
final class JoinCardinalityEstimator {

	double estimateCardinality(final SelectivityStatistics theStatistics, final JoinPlanNode theNode) throws IndexException {
		return estimate(theStatistics, theNode);
	}

	double estimate(final SelectivityStatistics theStatistics, final JoinPlanNode theNode) throws IndexException {
		if (OptimizerUtil.isBGP(theNode)) {
			ScanCollector aCollector = new ScanCollector();
			theNode.accept(aCollector);
			Collection<PlanNode> aScans = ImmutableList.<PlanNode>copyOf(aCollector.getScans());
			return theStatistics.getCardinality(aScans);
		}

		final double aLeft = Math.max(theNode.getLeft().getCardinality(), 0);
		final double aRight = Math.max(theNode.getRight().getCardinality(), 0);

		final double aInner = OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()).isEmpty()
		                      ? aLeft * aRight
		                      : Math.max(aLeft, aRight);

		if (theNode.getOuterType() == OuterType.LeftOuter) {
			return Math.max(aLeft, aInner);
		}
		else if (theNode.getOuterType() == OuterType.RightOuter) {
			return Math.max(aRight, aInner);
		}
		return aInner;
	}
}
