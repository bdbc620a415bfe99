package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;

/**
 * An optimization step applied to a query plan.
 */
public interface PlanNodeOptimizer {
	/**
	 * Perform an optimization on the given plan and return the optimized plan.
	 */
	public PlanNode optimize(PlanNode node, PlanVarInfo varInfo, IndexReader reader) throws StardogException;
}
