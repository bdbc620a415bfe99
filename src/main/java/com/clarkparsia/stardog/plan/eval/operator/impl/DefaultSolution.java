package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.base.HashCodeUtil;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;

import java.util.Arrays;

/**
 * <p>
 * Implementation of a solution that stores its values in an array, so it has no limit on the number of variables.
 * It can be reused by re-initialization through {@link #clear()}.
 * </p>
 */
final class DefaultSolution extends AbstractSolution {

	/**
	 * The value of each variable; 0 means the variable is unbound
	 */
	private final long[] mValues;

	/**
	 * Create a new solution, with every variable unbound, for {@code theSize} variables
	 * @param theSize the number of variables
	 */
	DefaultSolution(final int theSize) {
		mValues = new long[theSize];
	}

	/**
	 * Create a new solution with the given values
	 * @param theValues the values of the variables
	 */
	DefaultSolution(final long[] theValues) {
		mValues = new long[theValues.length];

		for (int i = 0; i < theValues.length; i++) {
			set(i, theValues[i]);
		}
	}

	/**
	 * Copy constructor
	 */
	private DefaultSolution(final DefaultSolution theOther) {
		super(theOther);

		mValues = theOther.mValues.clone();
	}

	@Override
	public Solution copy() {
		return new DefaultSolution(this);
	}

	@Override
	public void clear() {
		super.clear();

		Arrays.fill(mValues, 0L);
	}

	/**
	 * Positions outside the solution read as unbound.
	 */
	@Override
	public long get(final int theIndex) {
		return theIndex >= 0 && theIndex < mValues.length ? mValues[theIndex] : 0L;
	}

	@Override
	public int size() {
		return mValues.length;
	}

	/**
	 * Positions outside the solution, such as the -1 of an unaddressable variable, are ignored.
	 */
	@Override
	public void set(final int theIndex, final long theValue) {
		if (theIndex < 0 || theIndex >= mValues.length) {
			return;
		}

		mValues[theIndex] = theValue;
		mEmpty = mEmpty && theValue == 0;
	}

	@Override
	@Deprecated
	public void set(final Solution theSolution) {
		mEmpty = theSolution.isEmpty();

		for (int i = Math.min(mValues.length, theSolution.size()) - 1; i >= 0; i--) {
			set(i, theSolution.get(i));
		}
	}

	@Override
	@Deprecated
	public boolean join(final Solution theSolution) {
		if (!canJoin(theSolution)) {
			return false;
		}

		for (int i = 0; i < mValues.length; i++) {
			if (mValues[i] == 0) {
				set(i, theSolution.get(i));
			}
		}

		mEmpty = mEmpty && theSolution.isEmpty();
		multiplicity *= theSolution.getMultiplicity();

		return multiplicity > 0;
	}

	/**
	 * Nothing is written when the two solutions conflict, so a failed join leaves this solution intact.
	 */
	@Override
	public boolean join(final Solution theLeft, final Solution theRight) {
		for (int i = 0; i < mValues.length; i++) {
			final long aLeft = theLeft.get(i);
			final long aRight = theRight.get(i);

			if (aLeft != 0 && aRight != 0 && aLeft != aRight) {
				return false;
			}
		}

		setJoin(theLeft, theRight);

		return multiplicity > 0;
	}

	@Override
	public void setJoin(final Solution theLeft, final Solution theRight) {
		final boolean aEmpty = theLeft.isEmpty() && theRight.isEmpty();
		final long aMultiplicity = theLeft.getMultiplicity() * theRight.getMultiplicity();

		for (int i = 0; i < mValues.length; i++) {
			final long aRight = theRight.get(i);
			mValues[i] = aRight == 0 ? theLeft.get(i) : aRight;
		}

		mEmpty = aEmpty;
		multiplicity = aMultiplicity;
	}

	@Override
	public boolean canJoin(final Solution theSolution) {
		for (int i = 0; i < mValues.length; i++) {
			final long aOther = theSolution.get(i);

			if (mValues[i] != 0 && aOther != 0 && mValues[i] != aOther) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares the values only, not the multiplicity or the flags, like {@link StaticSolution}.
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}

		return theObj instanceof DefaultSolution && Arrays.equals(mValues, ((DefaultSolution) theObj).mValues);
	}

	@Override
	public int hashCode() {
		int aResult = 11;

		for (long aValue : mValues) {
			aResult = HashCodeUtil.hash(aResult, aValue);
		}

		return aResult;
	}

	@Override
	public String toString() {
		return Arrays.toString(mValues);
	}

	/**
	 * Creates {@link DefaultSolution}s, the solutions used by default
	 */
	public static final class Factory implements SolutionFactory {

		@Override
		public Solution newSolution(final int theSize) {
			return new DefaultSolution(theSize);
		}

		@Override
		public Solution newSolution(final long[] theValues) {
			return new DefaultSolution(theValues);
		}
	}
}
