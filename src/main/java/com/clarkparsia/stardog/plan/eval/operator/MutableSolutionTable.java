/*
 * Solution table that also lets solutions be added and removed.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface MutableSolutionTable extends MutableSolutionSequence, SolutionTable {
	
	//tag
	
}
