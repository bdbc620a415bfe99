/*
 * Leaf operator that binds variables; the base visitor does not descend into it.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface PropertyFunctionOperator extends BindsVariables, Operator {

	//tag
	
}
