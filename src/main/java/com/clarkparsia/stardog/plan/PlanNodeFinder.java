/*
 * Searches a plan tree for a node that is an instance of a given class. It uses the traversal
 * inherited from BasePlanNodeVisitor. Each overridden visit tests the current node first and
 * passes it to super for descent only while no match has been recorded, so a match stops further
 * descent from the nodes visited after it. find wraps the whole search in one call, and reset lets
 * one finder instance be reused.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * Finds a PlanNode that is an instance of a given class.
 */
public final class PlanNodeFinder extends BasePlanNodeVisitor {

	/**
	 * Built with Guava's instanceOf, so instances of subclasses or implementers of the given class
	 * also match.
	 */
	private final Predicate<Object> predicate;

	private PlanNode result = null;

	public PlanNodeFinder(Class<? extends PlanNode> theClass) {
		predicate = Predicates.instanceOf(theClass);
	}

	/**
	 * Clears the match. Without this, a reused finder would skip descent everywhere, because its
	 * old result is not null.
	 */
	public void reset() {
		result = null;
	}

	public PlanNode getResult() {
		return result;
	}

	/**
	 * The result is cast to T without a check, so a T that does not fit the matched node's class
	 * fails at the caller's assignment. The result is null when no visited node matches.
	 */
	public static <T> T find(PlanNode theNode, Class<? extends PlanNode> theClass) {
		PlanNodeFinder aFinder = new PlanNodeFinder(theClass);
		theNode.accept(aFinder);
		return (T) aFinder.getResult();
	}

	@Override
	public void visit(PropertyFunctionPlanNode theNode) {
		// Same pattern in every override: record the node if it matches, and descend into its
		// children only while nothing has been found.
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(EmptyNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(FilterPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(JoinPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(OrderPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(ScanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(SingletonNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(SortPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(UnionPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(MinusPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(ScopeNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(DistinctPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(ReducedPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(SlicePlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(ProjectionPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(BindPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(GroupPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(ValuesPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	@Override
	public void visit(MaterialisationPlanNode theNode) {
		recordIfMatches(theNode);
		if (result == null) {
			super.visit(theNode);
		}
	}

	private void recordIfMatches(PlanNode theNode) {
		// Overwrites any earlier result, so the latest matching node visited is the one kept.
		if (predicate.apply(theNode)) {
			result = theNode;
		}
	}
}
