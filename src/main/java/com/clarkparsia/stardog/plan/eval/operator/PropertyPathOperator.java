/*
 * Leaf operator that binds variables and exposes its path as a plan node.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.PlanNode;

public interface PropertyPathOperator extends BindsVariables, Operator {

	PlanNode getPath();
}
