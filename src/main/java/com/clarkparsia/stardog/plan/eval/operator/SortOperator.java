/*
 * Unary operator that reports a single integer sort key.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface SortOperator extends UnaryOperator {

	int getSortKey();
}
