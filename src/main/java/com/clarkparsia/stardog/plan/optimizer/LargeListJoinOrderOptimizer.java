package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Join order optimizer for long lists of join candidates, where a search over the arrangements costs too much. It
 * builds a left-deep join greedily: it starts with the node of the smallest estimated cardinality and then adds, each
 * time, the smallest remaining node that shares a variable with the nodes joined so far. Only when no remaining node
 * is connected is the smallest of them joined as a cross product.
 * </p>
 */
final class LargeListJoinOrderOptimizer implements JoinOrderOptimizer {

	@Override
	public PlanNode orderJoins(final List<PlanNode> theNodes, final SelectivityStatistics theStats) {
		if (theNodes.isEmpty() || Iterables.any(theNodes, Predicates.instanceOf(EmptyNode.class))) {
			return PlanNodes.empty();
		}

		// smallest first; ties keep the given order
		final List<PlanNode> aRemaining = Lists.newArrayList(PlanNodes.orderByCardinality().sortedCopy(theNodes));

		PlanNode aResult = aRemaining.remove(0);
		final Set<Integer> aVars = Sets.newHashSet(aResult.getAssuredVars());

		while (!aRemaining.isEmpty()) {
			PlanNode aNext = null;
			for (Iterator<PlanNode> aIter = aRemaining.iterator(); aIter.hasNext(); ) {
				final PlanNode aCandidate = aIter.next();
				if (!Sets.intersection(aVars, aCandidate.getAssuredVars()).isEmpty()) {
					aNext = aCandidate;
					aIter.remove();
					break;
				}
			}

			if (aNext == null) {
				aNext = aRemaining.remove(0);
			}

			aResult = PlanNodes.join(aResult, aNext);
			aVars.addAll(aNext.getAssuredVars());
		}

		return aResult;
	}
}
