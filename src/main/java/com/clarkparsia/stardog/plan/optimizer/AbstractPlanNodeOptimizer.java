/*
 * Base for optimizers that rewrite a plan tree with a visitor. optimize asks the subclass for a
 * fresh TransformingPlanNodeVisitor, lets the plan accept it, and returns the visitor's rebuilt
 * node. Because optimize is final, subclasses supply only the visitor.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

public abstract class AbstractPlanNodeOptimizer implements PlanNodeOptimizer {
	@Override
	public final PlanNode optimize(PlanNode thePlan, final PlanVarInfo theVarsInfo, final IndexReader theReader) {
		final TransformingPlanNodeVisitor aVisitor = createOptimizingVisitor(theReader, theVarsInfo);

	    thePlan.accept(aVisitor);

	    return aVisitor.getNode();
	}

	protected abstract TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo);
}
