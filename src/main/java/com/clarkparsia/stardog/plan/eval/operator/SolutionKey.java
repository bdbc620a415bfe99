/*
 * Copyable key; SolutionTable.entries pairs each key with a sequence of solutions.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.common.base.Copyable;

public interface SolutionKey extends Copyable<SolutionKey> {

	//tag
	
}
