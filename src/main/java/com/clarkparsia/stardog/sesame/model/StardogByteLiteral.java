/*
 * Byte literal whose datatype is the factory's XSD.BYTE. Every numeric accessor widens the stored
 * byte, and the label is its decimal string. Equality compares the other literal's byteValue and
 * requires an equal datatype. An IllegalArgumentException from the other literal counts as
 * inequality.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * <p>
 * A byte literal value.
 * </p>
 *
 */
final class StardogByteLiteral extends AbstractStardogTypedLiteral implements StardogValue, Literal {
	/**
	 * The value of this literal
	 */
	private final byte mByte;

	StardogByteLiteral(byte value) {
		super(StardogValueFactory.XSD.BYTE);
		mByte = value;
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
				// Compares the other literal's byteValue, and requires a datatype equal to this
				// one's, checked null-safely.
				return mByte == lit.byteValue() && Objects.equal(getDatatype(), lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mByte);
	}

	public byte byteValue() {
		return mByte;
	}

	public short shortValue() {
		return mByte;
	}

	@Override
	public int intValue() {
		return mByte;
	}

	@Override
	public long longValue() {
		return mByte;
	}

	@Override
	public BigDecimal decimalValue() {
		// The byte is widened to int first, so -5 becomes exactly -5 with scale 0.
		return new BigDecimal(mByte);
	}

	@Override
	public float floatValue() {
		return mByte;
	}

	@Override
	public double doubleValue() {
		return mByte;
	}

	@Override
	public boolean booleanValue() {
		// True only for the value 1; 0, 2 and -1 all give false.
		return mByte == (byte) 0x1;
	}
}
