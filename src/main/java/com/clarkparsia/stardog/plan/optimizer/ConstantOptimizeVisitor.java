package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.expr.And;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.DefaultCompare;
import com.clarkparsia.stardog.plan.filter.expr.Not;
import com.clarkparsia.stardog.plan.filter.expr.Or;
import com.clarkparsia.stardog.plan.filter.expr.SameTerm;

/**
 * <p>
 * Evaluates, at planning time, filter conditions built only of constants with the logical operators, comparisons
 * and <code>sameTerm</code>. Such a condition has the same answer for every solution: a true one drops the filter, a
 * false one or an error makes the filtered pattern empty. Conditions with variables, functions or subqueries are left
 * to the evaluation.
 * </p>
 */
final class ConstantOptimizeVisitor extends TransformingPlanNodeVisitor {

	@Override
	protected PlanNode transform(final FilterPlanNode theNode) {
		final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);

		final ValueProvider aCondition = theNode.getCondition();
		if (!isConstant(aCondition)) {
			return aBuilder.build();
		}

		boolean aTrue;
		try {
			aTrue = aCondition.copy().isTrue();
		}
		catch (ValueProviderException e) {
			// an error in a filter condition rejects the solution
			aTrue = false;
		}
		catch (RuntimeException e) {
			// the condition cannot be evaluated without a solution, so the filter stays
			return aBuilder.build();
		}

		return aTrue ? aBuilder.getArg() : PlanNodes.empty();
	}

	private static boolean isConstant(final ValueProvider theCondition) {
		final ConstantChecker aChecker = new ConstantChecker();
		theCondition.accept(aChecker);
		return aChecker.mConstant;
	}

	/**
	 * Clears the flag on any part of an expression that is not a constant or one of the operators above.
	 */
	private static final class ConstantChecker extends BaseValueProviderVisitor {
		private boolean mConstant = true;

		@Override
		protected void defaultVisit(final ValueProvider theProvider) {
			if (!(theProvider instanceof ConstantValueProvider || theProvider instanceof And || theProvider instanceof Or
			      || theProvider instanceof Not || theProvider instanceof DefaultCompare || theProvider instanceof SameTerm)) {
				mConstant = false;
			}
		}
	}
}
