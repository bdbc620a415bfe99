/*
 * Unary operator whose bound variables are added to those of its argument.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface ReasoningOperator extends BindsVariables, UnaryOperator {

}
