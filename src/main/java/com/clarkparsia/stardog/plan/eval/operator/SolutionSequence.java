package com.clarkparsia.stardog.plan.eval.operator;

public interface SolutionSequence extends Iterable<Solution> {

	/**
	 * Negative, so it cannot be mistaken for a real count. Check for it before doing arithmetic on
	 * size.
	 */
	public static final int UNKNOWN_SIZE = -1;
	
	public boolean contains(Solution solution);
	
	public boolean isEmpty();
	
	/**
	 * <p>Returns the number of elements in this sequence.</p>
	 * 
	 * <p>
	 * If the number of elements in this sequence is unknown, then this method should return
	 * {@link SolutionSequence#UNKNOWN_SIZE}
	 * </p>
	 * 
	 * @return the size of this sequence.
	 */
	public int size();
}
