package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

/**
 * <p>The view of an intensional atom: same name and arguments, of type {@link TermType#VIEW}, so
 * it never matches data directly.</p>
 */
public final class ViewAtom extends FunctionalTerm {

	private final TermType mViewedType;

	ViewAtom(final Term theTerm) {
		this(theTerm.getType(), theTerm.getName(), theTerm.getArguments());
	}

	private ViewAtom(final TermType theViewedType, final String theName, final ImmutableList<Term> theArgs) {
		super(TermType.VIEW, theName, theArgs);
		mViewedType = theViewedType;
	}

	@Override
	FunctionalTerm copyWith(final ImmutableList<Term> theArgs) {
		return new ViewAtom(mViewedType, mName, theArgs);
	}

	@Override
	public String toString() {
		return "view:" + super.toString();
	}
}
