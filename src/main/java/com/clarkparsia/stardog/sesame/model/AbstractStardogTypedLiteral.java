/*
 * Base class for literals that carry a datatype. Subclasses supply the label and the numeric and
 * boolean conversions. This class fixes the datatype, reports no language, and derives
 * stringValue, integerValue, calendarValue and the hash code from the label. The hash code and the
 * "label"^^<datatype> string form are computed on first use and cached in fields.
 */
package com.clarkparsia.stardog.sesame.model;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * <p>
 * A strictly typed literal value.
 * </p>
 *
 */
abstract class AbstractStardogTypedLiteral implements StardogValue, Literal {
	private final URI mDatatype;
	/**
	 * -1 means "not yet computed", so a label whose hash really is -1 is hashed again on every
	 * call.
	 */
	private int mHashCode = -1;
	private String mStrValue = null;

	protected AbstractStardogTypedLiteral(URI datatype) {
		mDatatype = datatype;
	}

	@Override
	public int hashCode() {
		if (mHashCode == -1) {
			mHashCode = getLabel().hashCode();
		}

		return mHashCode;
	}

	@Override
	public final URI getDatatype() {
		return mDatatype;
	}

	@Override
	public final String getLanguage() {
		return null;
	}

	@Override
	public final BigInteger integerValue() {
		// The leading plus sign is stripped before parsing, so the label "+42" is parsed as "42".
		return new BigInteger(trimPlusSign(getLabel()));
	}

	private static String trimPlusSign(String label) {
		if (label.length() > 0 && label.charAt(0) == '+') {
			return label.substring(1);
		}
		else {
			return label;
		}
	}

	@Override
	public final XMLGregorianCalendar calendarValue() {
		return XMLDatatypeUtil.parseCalendar(getLabel());
	}

	@Override
	public final String stringValue() {
		return getLabel();
	}

	@Override
	public final String toString() {
		if (mStrValue == null) {
			// For example, label 5 gives "5"^^< followed by the datatype's toString and a closing
			// >.
			mStrValue = String.format("\"%s\"^^<%s>", getLabel(), mDatatype);
		}

		return mStrValue;
	}
}
