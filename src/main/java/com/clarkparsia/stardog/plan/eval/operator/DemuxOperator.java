/*
 * Combines the solution-modifier and single-input operator roles in one type.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface DemuxOperator extends SolutionModifier, UnaryOperator {}
