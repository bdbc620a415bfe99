package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.blackout.Term;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An atom with an adornment for each argument: bound when its value is known when the atom is
 * evaluated, free otherwise. Written as the name followed by the adornment symbols, e.g. p^BF.
 */
public final class AdornedTerm {

	private final Term mTerm;

	private final ImmutableList<AdornmentType> mAdornments;

	public AdornedTerm(final Term theTerm, final List<AdornmentType> theAdornments) {
		mTerm = theTerm;
		mAdornments = ImmutableList.copyOf(theAdornments);
	}

	public Term getTerm() {
		return mTerm;
	}

	/**
	 * The adornment pattern, one symbol per argument.
	 */
	private String getPattern() {
		final StringBuilder aBuilder = new StringBuilder();
		for (AdornmentType aType : mAdornments) {
			aBuilder.append(aType.symbol());
		}
		return aBuilder.toString();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof AdornedTerm && mTerm.equals(((AdornedTerm) theObj).mTerm)
		       && mAdornments.equals(((AdornedTerm) theObj).mAdornments);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mTerm, mAdornments);
	}

	@Override
	public String toString() {
		return QSQUtil.formatTerm(mTerm) + "^" + getPattern();
	}
}
