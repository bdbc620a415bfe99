package com.clarkparsia.stardog.plan.eval.operator;

public interface MutableSolutionSequence extends SolutionSequence {

	/**
	 * Returns false when the add fails. SolutionSequences.addAll still adds the solutions after a
	 * false.
	 */
	public boolean add(Solution solution);
	
	public boolean remove(Solution solution);
}
