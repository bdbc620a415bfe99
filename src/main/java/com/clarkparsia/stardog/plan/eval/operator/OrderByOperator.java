/*
 * Unary solution modifier with no members of its own.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface OrderByOperator extends SolutionModifier, UnaryOperator {

}
