package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Join ordering pass of the decomposed stage. Every {@link ScopeNode} of the scope-collapsed plan, innermost first,
 * is turned into a join tree over its scans and joined nodes, ordered by the {@link JoinOrderOptimizer} chosen for the
 * number of candidates: a branch and bound search for up to 50 of them, a greedy cardinality order above. Each join
 * built here gets the shared variable with the highest count in the query as its join key, so the post-optimization
 * passes can pick scan orders and join algorithms for it.
 * </p>
 */
final class JoinOrderOptimizer2 implements PlanNodeOptimizer {

	@Override
	public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theVarInfo, final IndexReader theReader) {
		// a new search per call, the join order optimizers keep state while they search
		final JoinOrderOptimizer aOptimizer = new SizeBasedJoinOrderOptimizer(new BranchAndBoundOptimizer());

		return TransformingPlanNodeVisitor.transform(theNode, new ScopeOrderVisitor(aOptimizer, theReader.getStatistics(), theVarInfo));
	}

	private static final class ScopeOrderVisitor extends TransformingPlanNodeVisitor {
		private final JoinOrderOptimizer mOptimizer;

		private final SelectivityStatistics mStatistics;

		private final PlanVarInfo mVarInfo;

		private ScopeOrderVisitor(final JoinOrderOptimizer theOptimizer, final SelectivityStatistics theStatistics, final PlanVarInfo theVarInfo) {
			mOptimizer = theOptimizer;
			mStatistics = theStatistics;
			mVarInfo = theVarInfo;
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			if (theNode.isEmpty()) {
				return PlanNodes.empty();
			}

			final List<PlanNode> aNodes = Lists.newArrayList();
			for (ScanNode aScan : theNode.getScans()) {
				aNodes.add(aScan);
			}
			for (PlanNode aJoined : theNode.getJoined()) {
				// nested scopes below filters, unions and optionals are ordered first
				aNodes.add(TransformingPlanNodeVisitor.transform(aJoined, this));
			}

			PlanNode aResult;
			if (aNodes.isEmpty()) {
				aResult = PlanNodes.singleton();
			}
			else if (aNodes.size() == 1) {
				aResult = aNodes.get(0);
			}
			else {
				final List<PlanNode> aCosted = PlanNodes.assignAllCosts(aNodes, mStatistics);
				final Set<PlanNode> aInputs = Collections.newSetFromMap(new IdentityHashMap<PlanNode, Boolean>());
				aInputs.addAll(aCosted);
				aResult = assignJoinKeys(mOptimizer.orderJoins(aCosted, mStatistics), aInputs);
			}

			// as in the scope expansion, the orders of the scope wrap its result
			for (OrderPlanNode aOrder : theNode.getOrders()) {
				aResult = aOrder.toBuilder().arg(aResult).build();
			}

			return aResult;
		}

		/**
		 * Gives a join key to the joins built by the join order optimizer, that is to the joins above the input nodes.
		 */
		private PlanNode assignJoinKeys(final PlanNode theNode, final Set<PlanNode> theInputs) {
			if (theInputs.contains(theNode) || !(theNode instanceof JoinPlanNode)) {
				return theNode;
			}

			final JoinPlanNode aJoin = (JoinPlanNode) theNode;
			final PlanNode aLeft = assignJoinKeys(aJoin.getLeft(), theInputs);
			final PlanNode aRight = assignJoinKeys(aJoin.getRight(), theInputs);

			final JoinPlanNode.JoinNodeBuilder aBuilder = aJoin.toBuilder().left(aLeft).right(aRight);
			if (aJoin.getJoinKey() == JoinPlanNode.NO_JOIN_KEY) {
				aBuilder.joinKey(OptimizerUtil.selectJoinVar(mVarInfo, aLeft, aRight));
			}

			return aBuilder.build();
		}
	}
}
