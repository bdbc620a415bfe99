package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.clarkparsia.stardog.plan.filter.expr.FastVarBindingProvider;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.ImmutableMap;

/**
 * <p>
 * Removes filters of the form <code>FILTER(?x = ?y)</code> over a basic graph pattern (scans and inner joins) that
 * binds both variables, when one of them is bound to a resource by the pattern. Equality with a resource is identity
 * of terms, so the filter keeps exactly the solutions in which both variables hold the same term: the pattern is
 * rewritten with <code>?x</code> in place of <code>?y</code>, which turns the filter into a join on <code>?x</code>,
 * and <code>?y</code> is bound to the value of <code>?x</code> above it.
 * </p>
 */
final class EqVarsFilterOptimizer {

	private EqVarsFilterOptimizer() {
	}

	public static PlanNode optimize(final PlanNode theNode, final IndexReader theReader, final PlanVarInfo theVarInfo) throws StardogException {
		return TransformingPlanNodeVisitor.transform(theNode, new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final FilterPlanNode theFilter) {
				final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theFilter.toBuilder();
				unaryVisit(theFilter, aBuilder);

				final int[] aVars = equalVars(theFilter.getCondition());
				final PlanNode aArg = aBuilder.getArg();

				if (aVars != null && OptimizerUtil.isBGP(aArg) && aArg.getAssuredVars().contains(aVars[0]) && aArg.getAssuredVars().contains(aVars[1])
				    && (isResource(aArg, aVars[0]) || isResource(aArg, aVars[1]))) {
					return bindEqual(rename(aArg, aVars[1], aVars[0]), aVars[1], aVars[0]);
				}

				return aBuilder.build();
			}
		});
	}

	/**
	 * Returns the two variables of a condition that is a single <code>=</code> between two different variables, or
	 * null for any other condition.
	 */
	static int[] equalVars(final ValueProvider theCondition) {
		if (!(theCondition instanceof Compare) || ((Compare) theCondition).getOp() != Compare.Op.EQ) {
			return null;
		}

		final Compare aCompare = (Compare) theCondition;
		if (!(aCompare.getFirstArg() instanceof VarBindingProvider) || !(aCompare.getSecondArg() instanceof VarBindingProvider)) {
			return null;
		}

		final int aFirst = ((VarBindingProvider) aCompare.getFirstArg()).getBindingName();
		final int aSecond = ((VarBindingProvider) aCompare.getSecondArg()).getBindingName();

		return aFirst == aSecond ? null : new int[] { aFirst, aSecond };
	}

	/**
	 * Whether the node binds the variable in a position that only holds resources.
	 */
	static boolean isResource(final PlanNode theNode, final int theVar) {
		return theNode.getSubjectVars().contains(theVar) || theNode.getPredicateVars().contains(theVar) || theNode.getContextVars().contains(theVar);
	}

	/**
	 * Renames a variable of the node to another one.
	 */
	static PlanNode rename(final PlanNode theNode, final int theFrom, final int theTo) {
		return TransformingPlanNodeVisitor.transform(theNode, new PlanNodeVarRenamer(ImmutableMap.of(theFrom, theTo)));
	}

	/**
	 * Binds the variable to the value of the other one over the node.
	 */
	static PlanNode bindEqual(final PlanNode theNode, final int theVar, final int theValueVar) {
		return PlanNodes.bind().bindTo(theVar, new FastVarBindingProvider(theValueVar)).setArg(theNode).build();
	}
}
