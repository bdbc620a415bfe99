package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

/**
 * <p>The view of an intensional atom: same name and arguments, of type {@link TermType#VIEW}, so
 * it never matches data directly.</p>
 */
public final class ViewAtom extends FunctionalTerm {

	ViewAtom(final Term theTerm) {
		this(theTerm.getName(), theTerm.getArguments());
	}

	private ViewAtom(final String theName, final ImmutableList<Term> theArgs) {
		super(TermType.VIEW, theName, theArgs);
	}

	@Override
	FunctionalTerm copyWith(final ImmutableList<Term> theArgs) {
		return new ViewAtom(mName, theArgs);
	}

	@Override
	public String toString() {
		return "view:" + super.toString();
	}
}
