/*
 * Unary operator that also reports the variables it binds.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface BindOperator extends BindsVariables, UnaryOperator {
}
