/*
 * Leaf operator that binds variables and reports a size.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface IteratorOperator extends BindsVariables, Operator {

	public int getSize();
}
