/*
 * Marker type for a binary operator that StringRenderer renders as a union.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface UnionOperator extends BinaryOperator {
}
