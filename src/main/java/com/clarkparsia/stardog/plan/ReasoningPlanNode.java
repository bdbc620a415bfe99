/*
 * Unary reasoning node; PlanVarInfo counts every id from its getAllVars() and does not descend
 * into its argument.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;

import java.util.LinkedHashSet;
import java.util.List;

public interface ReasoningPlanNode extends UnaryPlanNode {
	ReasoningNodeBuilder toBuilder();

	LinkedHashSet<Variable> getInputs();

	LinkedHashSet<Variable> getOutputs();

	List<Long> getContexts();
	
	ReasoningOperatorType getReasoningOpType();
}
