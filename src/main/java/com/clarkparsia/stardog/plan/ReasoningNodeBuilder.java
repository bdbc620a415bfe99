/*
 * Builds reasoning nodes; inputs and outputs are LinkedHashSets, so they iterate in the order
 * variables were added, with duplicates dropped.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;

import java.util.LinkedHashSet;
import java.util.List;

public interface ReasoningNodeBuilder extends UnaryPlanNodeBuilder<ReasoningPlanNode> {
	ReasoningNodeBuilder contexts(List<Long> ctxs);

	ReasoningNodeBuilder inputs(LinkedHashSet<Variable> inputs);

	ReasoningNodeBuilder outputs(LinkedHashSet<Variable> outputs);

	ReasoningNodeBuilder type(ReasoningOperatorType opType);

	ReasoningNodeBuilder arg(PlanNode arg);
}
