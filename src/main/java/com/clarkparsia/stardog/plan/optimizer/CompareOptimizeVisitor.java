package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.clarkparsia.stardog.plan.filter.expr.DefaultCompare;
import com.clarkparsia.stardog.plan.filter.expr.FastCompare;
import com.clarkparsia.stardog.plan.filter.expr.FastVarBindingProvider;

import java.util.Set;

/**
 * <p>
 * Rewrites the <code>=</code> and <code>!=</code> comparisons of filters that compare two resource variables into
 * comparisons of their dictionary ids. Two resources are equal exactly when they are the same term, so comparing ids
 * gives the same answer without looking the values up. Only variables assured to be bound by the filtered pattern
 * qualify: an unbound variable makes the comparison an error, which the id comparison would not see.
 * </p>
 */
final class CompareOptimizeVisitor extends TransformingPlanNodeVisitor {

	private final PlanVarInfo mVarInfo;

	CompareOptimizeVisitor(final PlanVarInfo theVarInfo) {
		mVarInfo = theVarInfo;
	}

	@Override
	protected PlanNode transform(final FilterPlanNode theNode) {
		final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);

		// the condition is copied, the rewrite replaces its parts in place
		aBuilder.condition(ValueProviders.apply(theNode.getCondition().copy(), new CompareRewriter(aBuilder.getArg().getAssuredVars())));

		return aBuilder.build();
	}

	private final class CompareRewriter extends BaseValueProviderVisitor {
		private final Set<Integer> mAssured;

		private CompareRewriter(final Set<Integer> theAssured) {
			mAssured = theAssured;
		}

		@Override
		public void visit(final Compare theCompare) {
			super.visit(theCompare);

			if (theCompare instanceof DefaultCompare
			    && (theCompare.getOp() == Compare.Op.EQ || theCompare.getOp() == Compare.Op.NE)
			    && isResourceVar(theCompare.getFirstArg()) && isResourceVar(theCompare.getSecondArg())) {
				theCompare.replaceWith(new FastCompare(theCompare.getOp(), theCompare.getFirstArg(), theCompare.getSecondArg()));
			}
		}

		private boolean isResourceVar(final Object theArg) {
			if (!(theArg instanceof FastVarBindingProvider)) {
				return false;
			}

			final int aVar = ((FastVarBindingProvider) theArg).getBindingName();
			return mVarInfo != null && mVarInfo.isResourceVar(aVar) && mAssured.contains(aVar);
		}
	}
}
