/*
 * Holds the bookkeeping state shared by reusable solutions: an empty flag, a multiplicity, a code,
 * a joined flag, a single long value and a link to a next solution. clear restores each field to
 * its initial value so the same object can be reused. The copy constructor copies all of them
 * except the next link.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.eval.operator.Solution;

/**
 * <p>Defines an implementation of a {@link Solution} that can be reused by re-initialization through {@link #clear()}.</p>
 *
 */
abstract class AbstractSolution implements Solution {

	protected boolean mEmpty = true;

	protected long multiplicity = 1;

	/**
	 * Transient, skipped by the copy constructor and reset by clear, so a link to another solution
	 * never carries over into a copy or a reused object.
	 */
	private transient Solution next;

	protected int code;

	protected boolean joined = false;

	// single long value held directly by the solution
	protected long value;

	protected AbstractSolution() {
	}

	protected AbstractSolution(final AbstractSolution from) {
		mEmpty = from.mEmpty;
		multiplicity = from.multiplicity;
		code = from.code;
		joined = from.joined;
		value = from.value;
	}

	/**
	 * Restores exactly the field initializers: empty, multiplicity 1, not joined, no next, and
	 * value and code 0.
	 */
	public void clear() {
		mEmpty = true;
		multiplicity = 1;
		joined = false;
		next = null;

		value = 0;
		code = 0;
	}

	public final void setEmpty(boolean empty) {
		mEmpty = empty;
	}

	public final boolean isEmpty() {
		return mEmpty;
	}

	/**
	 * @return {@inheritDoc}
	 */
	public final long getMultiplicity() {
		return multiplicity;
	}

	/**
	 * @param multiplicity {@inheritDoc}
	 */
	public final void setMultiplicity(final long multiplicity) {
		this.multiplicity = multiplicity;
	}

	/**
	 * @return {@inheritDoc}
	 */
	public final Solution getNext() {
		return next;
	}

	/**
	 * @param next {@inheritDoc}
	 */
	@Override
	public final void setNext(final Solution next) {
		this.next = next;
	}

	@Override
	public final int getCode() {
		return code;
	}

	public final void setCode(final int code) {
		this.code = code;
	}

	@Override
	public final boolean isJoined()  {
		return this.joined;
	}

	@Override
	public final void setJoined(boolean joined) {
		this.joined = joined;
	}

	@Override
	public final long getValue() {
		return value;
	}

	@Override
	public final void setValue(final long value) {
		this.value = value;
	}
}
