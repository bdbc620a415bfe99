/*
 * Unary solution modifier that reports whether it has a limit.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface SliceOperator extends SolutionModifier, UnaryOperator {

	boolean hasLimit();
}
