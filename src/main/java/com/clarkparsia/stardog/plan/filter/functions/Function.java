package com.clarkparsia.stardog.plan.filter.functions;

import org.openrdf.model.Value;

/**
 * <p>Represents a function which can be evaluated</p>
 *
 */
public interface Function {
	/**
	 * Return the name of this function
	 * @return the name
	 */
	public String getName();

	/**
	 * Evaluate the function on the given values
	 * @param values the arguments to evaluate the function on
	 * @return the result of the function
	 * @throws FunctionEvaluationException if any error occurs during function evaluation
	 */
	public Value evaluate(Value... values) throws FunctionEvaluationException;
}
