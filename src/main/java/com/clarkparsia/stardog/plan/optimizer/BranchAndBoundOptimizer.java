/*
 * Picks a join order for a list of plan nodes by a depth-first branch and bound search over
 * candidates. A candidate is a list of plans, and each branch merges one pair into a costed join.
 * A candidate reduced to one plan is complete, and it becomes the best plan if its total cost
 * beats the current best. The search state (best plan, visited set, visit limit, stop flag, costs)
 * lives in fields that initSearch resets at every orderJoins call, so one instance can run only
 * one search at a time.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.Costs;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>This optimizer searches for a join order with minimal total cost.  The cost of a candidate is the sum of the costs
 * of its plans.</p>
 * <p>
 * The space of possible join arrangements is searched with a branch and bound algorithm: candidates that cannot beat the
 * best complete plan found so far are pruned, and the search stops once the improvement falls below 1%, the time limit
 * is exceeded, or the visit limit is reached.</p>
 *
 */
final class BranchAndBoundOptimizer implements JoinOrderOptimizer
{
	/**
	 * Once STOP is set, isPruned rejects every later candidate, which unwinds the recursion.
	 */
	static enum SEARCH_STATE{BRANCH, STOP}
	
	private SelectivityStatistics statistics = null;	
	private Costs costs;
	
	private PlanCandidate bestPlan = null;
	private SEARCH_STATE searchState = SEARCH_STATE.BRANCH;
	private Set<PlanCandidate> visited = null;
	private int visitLimit = 0;
	
	@Override
	public PlanNode orderJoins(List<PlanNode> theNodes, SelectivityStatistics theStats)
	{
		// A single node needs no join and is returned as is.
		if (theNodes.size() == 1) {
			return theNodes.get(0);
		}
		
		// An empty input, or any EmptyNode in it, makes the whole join empty, so no search runs.
		if (theNodes == null || theNodes.isEmpty() || Iterables.find(theNodes, Predicates.instanceOf(EmptyNode.class), null) != null) {
			return PlanNodes.empty();
		}
		
		initSearch(theNodes, theStats);
		

		PlanCandidate aCandidate = search(new PlanCandidate(theNodes, null), System.currentTimeMillis());
		List<PlanNode> aList = aCandidate.getPlans();
		
		return aList.isEmpty() ? PlanNodes.empty() : aList.get(0);
	}
	
	private void initSearch(final List<PlanNode> theNodes, final SelectivityStatistics theStats) {
		statistics = theStats;
		visited = new HashSet<PlanCandidate>();
		searchState = SEARCH_STATE.BRANCH;		
		// The limit is at least 1000 visits, or n squared for larger inputs: 10 nodes allow 1000
		// visits, 40 nodes allow 1600.
		visitLimit = (int)Math.max(1000, Math.pow(theNodes.size(), 2));
		bestPlan = null;
		
		// Costs is rebuilt on every call from the statistics given.
		costs = Costs.newBuilder(statistics).cacheRecentJoinCardinalities().build();
		
	}
	
	private PlanCandidate search(final PlanCandidate theCandidate, final long theStartTime) {	
		if (isPruned(theCandidate)) {
			return bestPlan;
		}
		
		visited.add(theCandidate);
		
		// Bound: a candidate's score is the sum of its plan costs, so a partial candidate already
		// at or above the best complete cost is neither expanded nor recorded.
		if (bestPlan == null || bestPlan.getCost() > theCandidate.getScore()) {
			if (theCandidate.getPlans().size() == 1) {
	
				// This is the relative gain over the previous best, and the first complete plan
				// counts as infinite gain. Example: a best of 200 and a new cost of 199 give
				// 0.005, below 0.01, so the search stops after recording this plan.
				double anImprovementGain = bestPlan == null
				                           ? Double.POSITIVE_INFINITY
				                           : (bestPlan.getCost() - theCandidate.getCost()) / bestPlan.getCost();
	
				//1% diminishing returns or two seconds has past, stop
				if (anImprovementGain < 0.01 || System.currentTimeMillis() - theStartTime > 2000L) {
					searchState = SEARCH_STATE.STOP;
				}
	
				// The copy keeps the plans and cost but leaves joinType null; the join type is
				// read only while branching.
				bestPlan = new PlanCandidate(theCandidate);
			}
			else {
				// Branches arrive sorted cheapest first, so good complete plans are found early
				// and tighten the bound.
				for (PlanCandidate aCandidate : branch(theCandidate)) {
					search(aCandidate, theStartTime);
				}
			}
		}
		
		return bestPlan;		
	}
	
	static class CostComparator implements Comparator<PlanCandidate>
	{
		@Override
		public int compare(PlanCandidate theArg0, PlanCandidate theArg1) {
			return Doubles.compare(theArg0.getScore(), theArg1.getScore());
		}
	}
	
	/**
	 * The visit limit prunes only once a complete plan exists, so the limit alone cannot leave the
	 * search without a plan.
	 */
	private boolean isPruned(final PlanCandidate theCandidate) {
		return searchState == SEARCH_STATE.STOP 
		       ||
			   (visited.size() >= visitLimit && bestPlan != null)
			   ||
		       visited.contains(theCandidate);
	}
	
	/**
	 * Returns the candidate solutions that join one pair of plans of the given candidate, sorted by score.
	 * Loop joins are dropped if any hash or merge join is possible.
	 */
	private List<PlanCandidate> branch(PlanCandidate theCandidate) {
		final List<PlanNode> aPlans = theCandidate.getPlans();
		// n plans give n(n-1)/2 pairs, so 4 plans give 6 branches; n*n is only an upper bound for
		// the capacity.
		final List<PlanCandidate> aBranches = Lists.newArrayListWithCapacity(aPlans.size() * aPlans.size());
		
		boolean anyIndex = false;
		
		final Set<PlanCandidate> loops = new HashSet<PlanCandidate>();
		
		for (int i = 0; i < aPlans.size() - 1; i++) {
			for (int j = i + 1; j < aPlans.size(); j++) {
				PlanCandidate aBranch = null;
				
				aBranch = joinPair(theCandidate, i, j);
		
				anyIndex |= aBranch.getJoinType() == JoinType.Hash || aBranch.getJoinType() == JoinType.Merge;
				
				aBranches.add(aBranch);
				
				if (aBranch.getJoinType() == JoinType.Loop) {
					loops.add(aBranch);
				}
			}
		}
		
		if (anyIndex) {
			// If every pair is a loop join, the loops are kept, so the candidate still has
			// branches.
			aBranches.removeAll(loops);
		}
		
		Collections.sort(aBranches, new CostComparator());
		return aBranches;
	}

	/**
	 * The other plans keep their order and the join is appended: [A, B, C, D] with i=1 and j=3
	 * gives [A, C, join(B, D)].
	 */
	private PlanCandidate joinPair(PlanCandidate theCandidate, final int theI, final int theJ) {
		final List<PlanNode> aPlans = new ArrayList<PlanNode>(theCandidate.getPlans().size() - 1);

		for (int k = 0; k < theCandidate.getPlans().size(); k++) {
			if (k != theI && k != theJ) {
				aPlans.add(theCandidate.getPlans().get(k));
			}
		}

		final JoinPlanNode aJoin = PlanNodes.join(theCandidate.getPlans().get(theI), theCandidate.getPlans().get(theJ));
		
		// The costed join supplies both the cost that is summed into the candidate and the join
		// type that branch filters on.
		JoinPlanNode aJoinWithCosts = costs.costOf(aJoin);
		aPlans.add(aJoinWithCosts);

		return new PlanCandidate(aPlans, aJoinWithCosts.getJoinType());
	}
	
	/**
	 * Equality and hash use only the plan list and rely on PlanNode equality, so a candidate whose
	 * plan list equals one already visited is skipped; join type and cost play no part.
	 */
	static class PlanCandidate
	{
		private List<PlanNode> plans = null;
		private JoinType joinType = null;
		private double cost = 0;
		
		PlanCandidate(final List<PlanNode> thePlans, final JoinType theJoin) {			
			double aMinCost = Double.MAX_VALUE;

			plans = thePlans;
			joinType = theJoin;
			
			for (PlanNode aNode : thePlans) {
				// Cost is the sum of the plans' costs; it is both the score used for sorting and
				// the bound compared in search.
				cost += aNode.getCost();
				aMinCost = Math.min(aMinCost, aNode.getCost());
			}
			
		}
		
		PlanCandidate(final PlanCandidate theCopy) {
			plans = new ArrayList<PlanNode>(theCopy.getPlans());
			cost = theCopy.getCost();
			
		}
		
		protected List<PlanNode> getPlans() {
			return plans;
		}
		
		protected JoinType getJoinType()
		{
			return joinType;
		}
		
		protected double getScore() {
			return getCost();
		}
		
		protected double getCost() {
			return cost;
		}
		
		@Override
		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}
			
			if (theObj == this) {
				return true;
			}
			
			if (theObj instanceof PlanCandidate) {
				PlanCandidate aCandidate = (PlanCandidate)theObj;
				
				return this.plans.equals(aCandidate.plans);
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return plans.hashCode();
		}
	}

}
