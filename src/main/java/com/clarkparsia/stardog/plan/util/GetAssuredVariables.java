/*
 * Computes the set of variable indexes that every solution of a plan node is guaranteed to bind,
 * starting from the static getVars. One mutable assuredVars set is passed through the walk. Leaf
 * visits replace it, pass-through visits let the child set it, and composite visits store the left
 * result in a local set, clear, visit the right side and then combine the two. A fresh instance
 * per call keeps results from leaking between plans.
 */
package com.clarkparsia.stardog.plan.util;

import com.clarkparsia.stardog.plan.BasePlanNodeVisitor;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.DistinctPlanNode;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.GroupPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.MinusPlanNode;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.ProjectionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ReducedPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.SingletonNode;
import com.clarkparsia.stardog.plan.SlicePlanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.ValuesPlanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

public final class GetAssuredVariables extends BasePlanNodeVisitor {
	private Set<Integer> assuredVars = Sets.newHashSet();

	public static Set<Integer> getVars(final PlanNode theNode) {
		GetAssuredVariables aVars = new GetAssuredVariables();

		theNode.accept(aVars);

		return aVars.assuredVars;
	}

	@Override
	public void visit(final MinusPlanNode theNode) {
		// Rows removed by the right side add no bindings, so only the left side counts.
		theNode.getLeft().accept(this);
	}

	@Override
	public void visit(final ScanNode theNode) {
		assuredVars = Sets.newHashSet(theNode.getAllVars());
	}

	@Override
	public void visit(final JoinPlanNode theNode) {
		// An outer join's right side may go unmatched, so only the left side's vars are assured.
		// An inner join takes the union, for example {1,2} and {2,3} give {1,2,3}.
		if (theNode.isOuter()) {
			theNode.getLeft().accept(this);
		}
		else {
			Set<Integer> aLeft = Sets.newHashSet();

			theNode.getLeft().accept(this);
			aLeft.addAll(assuredVars);
			// Clearing before the right visit makes a right side that leaves the set untouched,
			// such as a property function, contribute nothing beyond the left's vars.
			assuredVars.clear();
			theNode.getRight().accept(this);
			aLeft.addAll(assuredVars);

			assuredVars = aLeft;
		}
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		// variables in both sides are assured
		Set<Integer> aLeft = Sets.newHashSet();

		theNode.getLeft().accept(this);
		aLeft.addAll(assuredVars);
		assuredVars.clear();
		theNode.getRight().accept(this);

		// Keeps only the vars common to both branches, so {1,2} and {2,3} give {2}.
		assuredVars.retainAll(aLeft);
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SingletonNode theNode) {
		assuredVars = Sets.newHashSet();
	}

	@Override
	public void visit(final EmptyNode theNode) {
		assuredVars = Sets.newHashSet();
	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ScopeNode theNode) {
		// the nodes of a scope are joined, so the vars assured by any of them are assured
		Set<Integer> aVars = Sets.newHashSet();
		// The result of each scope member is added to a running union that becomes the final set.
		for (PlanNode aNode : theNode.getAllNodes()) {
			aNode.accept(this);
			aVars.addAll(assuredVars);
		}

		assuredVars = aVars;
	}

	@Override
	public void visit(final PropertyFunctionPlanNode theNode) {
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		assuredVars = Sets.newHashSet(Iterables.transform(theNode.getOutputs(), PlanUtil.varToIndex()));
	}

	@Override
	public void visit(final DistinctPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ReducedPlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final SlicePlanNode theNode) {
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(final ProjectionPlanNode theNode) {
		// The projection's vars are taken directly and the child is not visited.
		assuredVars = Sets.newHashSet(theNode.getProjection().vars());
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		// the bound vars are assured if the args are
		theNode.getArg().accept(this);
		// The bound keys are added on top of whatever the argument assured.
		assuredVars.addAll(theNode.getBindings().keySet());
	}

	@Override
	public void visit(final GroupPlanNode theNode) {
		// only the group vars stay assured
		theNode.getArg().accept(this);
		// After grouping, only the group vars are kept from the child's set, and aggregate results
		// are not added.
		assuredVars.retainAll(theNode.getGroupVars());
	}

	@Override
	public void visit(final ValuesPlanNode theNode) {
		// Every variable listed by the VALUES node is counted.
		assuredVars = Sets.newHashSet(theNode.getVars());
	}
}
