/*
 * Adds a datatype and a language tag to the label held by the parent, and makes both count in
 * equality, hashing and printing.
 */
package com.clarkparsia.reasoner.core.model.expression;

import com.google.common.base.Objects;

/**
 * <p>A literal: its label with either a datatype, a language tag, or neither.</p>
 */
public final class Literal extends LiteralTerm {

	private final Datatype mDatatype;

	private final String mLanguage;

	public Literal(final String theLabel, final Datatype theDatatype, final String theLanguage) {
		super(theLabel);
		mDatatype = theDatatype;
		mLanguage = theLanguage;
	}

	public Datatype getDatatype() {
		return mDatatype;
	}

	public String getLanguage() {
		return mLanguage;
	}

	@Override
	public boolean equals(final Object theObj) {
		// The casts are reached only after super.equals has returned true, because && stops at the
		// first false; datatype and tag are then compared in a way that lets null equal null.
		return super.equals(theObj) && Objects.equal(mDatatype, ((Literal) theObj).mDatatype)
		       && Objects.equal(mLanguage, ((Literal) theObj).mLanguage);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getName(), mDatatype, mLanguage);
	}

	@Override
	public String toString() {
		// A datatype wins over a tag: label abc with tag en prints "abc"@en, and with neither it
		// prints "abc".
		return "\"" + getName() + "\"" + (mDatatype != null ? "^^" + mDatatype : mLanguage != null ? "@" + mLanguage : "");
	}
}
