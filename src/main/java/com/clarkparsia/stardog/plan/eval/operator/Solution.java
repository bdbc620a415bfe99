package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.common.base.Copyable;

/**
 * Mutable row of encoded long values indexed by variable ID. It also carries multiplicity, value,
 * code, join flags and a next link for chaining solutions together.
 */
public interface Solution extends Copyable<Solution> {

	/**
	 * Unbound marker. get returns zero for an undefined variable, and join assigns into any slot
	 * still holding ANY.
	 */
	static final long ANY = 0;

	void clear();

	/**
	 * Returns an encoded value for a term. Zero means undefined.
	 * 
	 * @param varID
	 * @return
	 */
	long get(int varID);

	int size();

	/**
	 * Joins the solution with the current one.<br>
	 * If the current binding is <code>ANY</code> then the new value is assigned. If the join fails
	 * it returns false and the current solution object is preserved intact, otherwise it returns
	 * true.
	 * 
	 * @deprecated Passing in two solutions to the {@link #join(Solution, Solution)} method is
	 *             preferable to using {@link #copy()} to copy a
	 *             solution, then calling {@link #set(Solution)}.
	 * 
	 * @param solution
	 *            new solution to use for joining.
	 * @return true if the join succeeds and false otherwise
	 */
	@Deprecated
	boolean join(Solution solution);

	/**
	 * Joins the solution with the current one.<br>
	 * If the current binding is <code>ANY</code> then the new value is assigned. If the join fails
	 * it returns false and the current solution object is preserved intact, otherwise it returns
	 * true.
	 * 
	 * @param left
	 *            new solution to use for joining.
	 * @param right
	 *            new solution to use for joining.
	 * @return true if the join succeeds and false otherwise
	 */
	boolean join(Solution left, Solution right);

	/**
	 * Sets the current value of the current solution with the values present in
	 * <code>left</code> and <code>right</code>. If a value is not present in either
	 * <code>left</code> or <code>right</code> it is ignored in the current solution. For example,
	 * if a variable has the value <code>41</code> for <code>left</code> but is not present in
	 * <code>right</code> the value of the current solution will be <code>41</code> and not zero, if
	 * it is present in <code>right</code>, the value of the current solution will be the value from
	 * <code>right</code>.
	 * 
	 * @param left
	 *            left solution to set the current one from.
	 * @param right
	 *            right solution to set the current one from.
	 */
	void setJoin(Solution left, Solution right);

	/**
	 * Storing ANY leaves the variable undefined, because get treats zero as unbound.
	 */
	void set(int varID, long value);

	Solution copy();

	@Deprecated
	void set(Solution solution);

	boolean canJoin(Solution solution);

	boolean isEmpty();

	void setEmpty(boolean empty);

	void setMultiplicity(long multiplicity);

	long getMultiplicity();

	Solution getNext();

	void setNext(Solution current);

	long getValue();

	void setValue(long v);

	public int getCode();

	public void setCode(int code);

	boolean isJoined();

	void setJoined(boolean joined);
}
