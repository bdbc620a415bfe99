package com.clarkparsia.stardog.plan.eval.operator;

/**
 * <p>Interface for all binary operators</p>
 *
 */
public interface BinaryOperator extends Operator {
	
	/**
	 * Must not be null: BaseOperatorVisitor visits both arguments without a null check.
	 */
	public Operator getLeftArg();

	public Operator getRightArg();
}
