/*
 * Binary operator; only its left argument counts toward assured variables.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface MinusOperator extends BinaryOperator {

}
