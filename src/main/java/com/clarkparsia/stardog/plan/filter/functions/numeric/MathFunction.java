package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.Function;

/**
 * A numeric function that has an operator string.
 */
public interface MathFunction extends Function
{
	/**
	 * The operator symbol for this function, such as "/" or "CEIL".
	 */
	public String getOpString();
}
