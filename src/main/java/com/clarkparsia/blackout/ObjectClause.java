package com.clarkparsia.blackout;

/**
 * <p>A clause that keeps the object it was made from: the axiom it clausifies, or the clause or
 * term it was rewritten from.</p>
 */
public class ObjectClause extends ClauseImpl {

	private final Object mOriginal;

	ObjectClause(final Iterable<Term> theBody, final Term theHead, final Object theOriginal) {
		super(theBody, theHead);
		mOriginal = theOriginal;
	}

	public Object getOriginal() {
		return mOriginal;
	}
}
