/*
 * Unary operator exposing its grouping variable ids, which limit its assured variables.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import java.util.Collection;

public interface GroupByOperator extends UnaryOperator {
	
	public Collection<Integer> getGroupVars();
	
}
