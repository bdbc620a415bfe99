package com.clarkparsia.stardog.plan.eval.operator;

/**
 *
 * operator to evaluate VALUES clauses
 */
public interface ValuesOperator extends BindsVariables, Operator {
}
