package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.SupportsContext;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;

/**
 * <p>Base class for index scans that set a solution from the results of a skipping index iterator.</p>
 */
abstract class Scan<T extends SupportsContext> {

	/**
	 * One Solution instance is shared by the scan; each next() overwrites it.
	 */
	protected final Solution solution;
	protected final SkippingIterator<T> mIter;

	/**
	 * Create a new Scan
	 * @param iter the scan's iterator
	 * @param solution the solution to use
	 */
	Scan(SkippingIterator<T> iter,
	     Solution solution) {
		this.mIter = iter;
		this.solution = solution;
	}

	public boolean hasNext() throws OperatorException {
		return mIter.hasNext();
	}

	/**
	 * Returns nothing: callers read the result from the shared solution.
	 */
	public final void next() throws OperatorException {
		set(mIter.next());
	}

	/**
	 * Fast-forwards the iterator to the given solution. This method should return
	 * the skipped over solution (or null) and not jump past the given parameter
	 *
	 * @param to       the solution to skip to
	 * @return         the next solution obtained
	 * @throws OperatorException
	 */
	protected abstract Solution skipTo(Solution to) throws OperatorException;

	/**
	 * A null statement gives null and leaves the solution untouched; otherwise the shared solution
	 * is filled in and returned.
	 */
	protected Solution setNullableSolution(T stmt) {
		if (stmt != null) {
			set(stmt);

			return solution;
		}
		else {
			return null;
		}
	}

	/**
	 * Override to set the current solution from the current token returned by the iterator.
	 *
	 * @param stmt
	 */
	protected abstract void set(T stmt);
}
