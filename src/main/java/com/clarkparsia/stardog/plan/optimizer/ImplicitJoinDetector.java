package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * <p>
 * Detects joins written as a cross product and a filter: <code>FILTER(?x = ?y)</code> over an inner join whose
 * arguments share no variable, where <code>?x</code> is bound by one argument only and <code>?y</code> by a basic
 * graph pattern on the other side only. When one of the two variables is a resource, equality is identity of terms,
 * so the pattern is rewritten with <code>?x</code> in place of <code>?y</code>, the cross product becomes a join on
 * <code>?x</code>, and <code>?y</code> is bound to the value of <code>?x</code> above it.
 * </p>
 */
final class ImplicitJoinDetector {

	private ImplicitJoinDetector() {
	}

	public static PlanNode detect(final PlanNode theNode, final PlanVarInfo theVarInfo) {
		return TransformingPlanNodeVisitor.transform(theNode, new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final FilterPlanNode theFilter) {
				final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theFilter.toBuilder();
				unaryVisit(theFilter, aBuilder);

				final int[] aVars = EqVarsFilterOptimizer.equalVars(theFilter.getCondition());
				if (aVars != null && aBuilder.getArg() instanceof JoinPlanNode) {
					final JoinPlanNode aJoin = (JoinPlanNode) aBuilder.getArg();

					if (!aJoin.isOuter() && aJoin.getCondition() == null && OptimizerUtil.getCommonVars(aJoin.getLeft(), aJoin.getRight()).isEmpty()) {
						// ?y is renamed on the side that binds it, which must be a basic graph pattern
						if (joins(aJoin.getLeft(), aJoin.getRight(), aVars[0], aVars[1])) {
							return EqVarsFilterOptimizer.bindEqual(aJoin.toBuilder().right(EqVarsFilterOptimizer.rename(aJoin.getRight(), aVars[1], aVars[0])).build(),
							                                       aVars[1], aVars[0]);
						}
						else if (joins(aJoin.getRight(), aJoin.getLeft(), aVars[0], aVars[1])) {
							return EqVarsFilterOptimizer.bindEqual(aJoin.toBuilder().left(EqVarsFilterOptimizer.rename(aJoin.getLeft(), aVars[1], aVars[0])).build(),
							                                       aVars[1], aVars[0]);
						}
					}
				}

				return aBuilder.build();
			}
		});
	}

	/**
	 * Whether ?x is bound by one side only and ?y by the other, a basic graph pattern, only, with one of them bound to a
	 * resource by a basic graph pattern.
	 */
	private static boolean joins(final PlanNode theXSide, final PlanNode theYSide, final int theX, final int theY) {
		return OptimizerUtil.isBGP(theYSide)
		       && theXSide.getAssuredVars().contains(theX) && !theXSide.getAllVars().contains(theY)
		       && theYSide.getAssuredVars().contains(theY) && !theYSide.getAllVars().contains(theX)
		       && (EqVarsFilterOptimizer.isResource(theYSide, theY)
		           || OptimizerUtil.isBGP(theXSide) && EqVarsFilterOptimizer.isResource(theXSide, theX));
	}
}
