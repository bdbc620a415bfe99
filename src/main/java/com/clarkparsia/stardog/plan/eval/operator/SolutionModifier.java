/*
 * Marker interface with no members, tagging projection, distinct, order by and slice operators.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface SolutionModifier {
	
	//tag
	
}
