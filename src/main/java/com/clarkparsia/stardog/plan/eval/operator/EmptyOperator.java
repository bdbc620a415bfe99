/*
 * Operator with no argument; the base visitor does nothing on it.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface EmptyOperator extends Operator {

}
