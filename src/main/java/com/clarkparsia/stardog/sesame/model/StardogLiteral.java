package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * <p>
 * A literal without a datatype, kept by its label; subclasses may add a language tag.
 * </p>
 *
 */
abstract class StardogLiteral implements StardogValue, Literal {
	/**
	 * The label of this literal
	 */
	private final String mLabel;

	StardogLiteral(String label) {
		mLabel = label;
	}

	/**
	 * Normalizes a lexical form for comparison: the surrounding whitespace is dropped, as XSD's
	 * whitespace collapse does for the simple types.
	 */
	static String normalize(String label) {
		return label.trim();
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String stringValue() {
		return mLabel;
	}

	@Override
	public String getLanguage() {
		return null;
	}

	@Override
	public URI getDatatype() {
		return null;
	}

	/**
	 * The numeric, boolean and calendar views parse the label; an unparsable label throws
	 * IllegalArgumentException.
	 */
	@Override
	public byte byteValue() {
		return XMLDatatypeUtil.parseByte(mLabel);
	}

	@Override
	public short shortValue() {
		return XMLDatatypeUtil.parseShort(mLabel);
	}

	@Override
	public int intValue() {
		return XMLDatatypeUtil.parseInt(mLabel);
	}

	@Override
	public long longValue() {
		return XMLDatatypeUtil.parseLong(mLabel);
	}

	@Override
	public BigInteger integerValue() {
		return XMLDatatypeUtil.parseInteger(mLabel);
	}

	@Override
	public BigDecimal decimalValue() {
		return XMLDatatypeUtil.parseDecimal(mLabel);
	}

	@Override
	public float floatValue() {
		return XMLDatatypeUtil.parseFloat(mLabel);
	}

	@Override
	public double doubleValue() {
		return XMLDatatypeUtil.parseDouble(mLabel);
	}

	@Override
	public boolean booleanValue() {
		return XMLDatatypeUtil.parseBoolean(mLabel);
	}

	@Override
	public XMLGregorianCalendar calendarValue() {
		return XMLDatatypeUtil.parseCalendar(mLabel);
	}

	@Override
	public int hashCode() {
		// From the label alone, like the typed literals, so equal literals of any class hash alike.
		return mLabel.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (o instanceof Literal) {
			Literal lit = (Literal) o;

			// Language tags are compared without regard to case; a typed literal never equals one
			// without a datatype.
			return mLabel.equals(lit.getLabel())
			       && (getLanguage() == null ? lit.getLanguage() == null : getLanguage().equalsIgnoreCase(lit.getLanguage()))
			       && Objects.equal(getDatatype(), lit.getDatatype());
		}

		return false;
	}
}
