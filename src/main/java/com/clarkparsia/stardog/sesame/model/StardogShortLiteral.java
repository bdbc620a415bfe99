/*
 * Short literal whose datatype is the factory's XSD.SHORT. The label is the decimal string, and
 * the numeric accessors widen the short, except byteValue, which casts it. Equality compares the
 * other literal's shortValue and requires an equal datatype. An IllegalArgumentException from the
 * other literal counts as inequality.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * <p>
 * A short literal value.
 * </p>
 *
 */
final class StardogShortLiteral extends AbstractStardogTypedLiteral implements StardogValue, Literal {
	/**
	 * The value of this literal
	 */
	private final short mShort;

	StardogShortLiteral(short value) {
		super(StardogValueFactory.XSD.SHORT);
		mShort = value;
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

			try {
				// Compares the other literal's shortValue, and requires a datatype equal to this
				// one's, checked null-safely.
				return mShort == lit.shortValue() && Objects.equal(getDatatype(), lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mShort);
	}

	public byte byteValue() {
		// Casting keeps only the low eight bits, so 200 becomes -56.
		return (byte) mShort;
	}

	public short shortValue() {
		return mShort;
	}

	@Override
	public int intValue() {
		return mShort;
	}

	@Override
	public long longValue() {
		return mShort;
	}

	@Override
	public BigDecimal decimalValue() {
		// The short is widened to int first, so 1234 becomes exactly 1234 with scale 0.
		return new BigDecimal(mShort);
	}

	@Override
	public float floatValue() {
		return mShort;
	}

	@Override
	public double doubleValue() {
		return mShort;
	}

	@Override
	public boolean booleanValue() {
		// The byte constant is widened for the comparison, so this is true only for 1.
		return mShort == (byte) 0x1;
	}
}
