package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.common.base.Pair;

/**
 * <p>
 * Represents a sequence of solutions that can be searched to find compatible values
 * </p>
 * 
 */
public interface SolutionTable extends SolutionSequence, Iterable<Solution> {

	/**
	 * Looks up solutions by compatibility rather than equality. The result is itself a
	 * SolutionSequence.
	 */
	public SolutionSequence compatibleWith(Solution solution);

	public Iterable<Pair<SolutionKey, SolutionSequence>> entries();
}
