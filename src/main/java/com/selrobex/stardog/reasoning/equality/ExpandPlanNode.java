/*
 * A plan node that wraps a child node and translates into an ExpandUnderSameAsOperator for its
 * variable index. It passes the child's cost, cardinality and variable sets through unchanged, so
 * inserting it leaves the planner's estimates as they were. createBuilder, copy and the Builder
 * all rebuild the node with the same variable.
 */
package com.selrobex.stardog.reasoning.equality;

import com.selrobex.stardog.plan.AbstractReasoningNodeBuilder;
import com.selrobex.stardog.plan.AbstractReasoningPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.ReasoningNodeBuilder;
import com.selrobex.stardog.plan.ReasoningOperatorType;
import com.selrobex.stardog.plan.ReasoningPlanNode;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.TranslateException;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.google.common.collect.ImmutableList;

final class ExpandPlanNode extends AbstractReasoningPlanNode {

	/**
	 * Index of the solution variable whose value is expanded.
	 */
	private final int mVar;

	ExpandPlanNode(final PlanNode theArg, int theVar) {
		super(theArg, false, ImmutableList.of(), ReasoningOperatorType.Expand, theArg.getCost(), theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());

		mVar = theVar;
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new Builder().var(mVar);
	}

	/**
	 * Two nodes match only when they expand the same variable.
	 */
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ExpandPlanNode &&
		       ((ExpandPlanNode) theObj).mVar == mVar;
	}

	public ReasoningOperator translate(final ExecutionContext theExecutionContext, final Operator theNode) throws TranslateException {
		return new ExpandUnderSameAsOperator(theExecutionContext, theNode, mVar);
	}

	@Override
	public PlanNode copy() {
		return new ExpandPlanNode(getArg(), mVar);
	}

	@Override
	public String toString() {
		return "Expand(" + mVar + ")";
	}

	static final class Builder extends AbstractReasoningNodeBuilder {

		/**
		 * Stays 0 unless var is called before the node is built.
		 */
		private int mVar;

		public Builder() {
			super.type(ReasoningOperatorType.Expand);
		}


		Builder var(final int theVar) {
			mVar = theVar;
			return this;
		}

		@Override
		protected ReasoningPlanNode createNode() {
			return new ExpandPlanNode(mArg,
			                          mVar);
		}
	}
}
