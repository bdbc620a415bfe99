package com.clarkparsia.blackout;

/**
 * <p>A clause made by resolving two clauses; it keeps both premises.</p>
 */
public final class InferredClause extends ClauseImpl {

	private final Clause mFirstPremise;

	private final Clause mSecondPremise;

	InferredClause(final Iterable<Term> theBody, final Term theHead, final Clause theFirst, final Clause theSecond) {
		super(theBody, theHead);
		mFirstPremise = theFirst;
		mSecondPremise = theSecond;
	}

	/**
	 * The clause whose head was resolved.
	 */
	public Clause getFirstPremise() {
		return mFirstPremise;
	}

	/**
	 * The clause whose body atom was resolved.
	 */
	public Clause getSecondPremise() {
		return mSecondPremise;
	}
}
