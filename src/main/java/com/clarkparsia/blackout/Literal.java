package com.clarkparsia.blackout;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.net.URI;

/**
 * <p>A data value: a lexical form with an optional datatype or language tag. Its name is the
 * lexical form.</p>
 */
public final class Literal extends FunctionalTerm {

	private final URI mDatatype;

	private final String mLanguage;

	Literal(final String theLexicalValue, final URI theDatatype, final String theLanguage) {
		super(TermType.LITERAL, theLexicalValue, ImmutableList.<Term>of());
		mDatatype = theDatatype;
		mLanguage = theLanguage;
	}

	public String getLexicalValue() {
		return mName;
	}

	/**
	 * The datatype, or null for a plain literal.
	 */
	public URI getDatatype() {
		return mDatatype;
	}

	/**
	 * The language tag, or null when there is none.
	 */
	public String getLanguage() {
		return mLanguage;
	}

	@Override
	public boolean equals(final Object theObj) {
		return super.equals(theObj) && theObj instanceof Literal
		       && Objects.equal(mDatatype, ((Literal) theObj).mDatatype)
		       && Objects.equal(mLanguage, ((Literal) theObj).mLanguage);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), mDatatype, mLanguage);
	}

	@Override
	public String toString() {
		return "\"" + mName + "\"" + (mDatatype != null ? "^^<" + mDatatype + ">" : mLanguage != null ? "@" + mLanguage : "");
	}
}
