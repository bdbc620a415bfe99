/*
 * Unary solution modifier; the base visitor passes straight through it.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface DistinctOperator extends SolutionModifier, UnaryOperator {

}
