/*
 * Int literal whose datatype is the factory's XSD.INT. The label is the decimal string. Wider
 * views widen the int, and narrower views cast it. Equality compares the other literal's intValue
 * and requires an equal datatype, and an IllegalArgumentException from the other literal counts as
 * inequality.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * <p>
 * An int literal value.
 * </p>
 *
 */
final class StardogIntLiteral extends AbstractStardogTypedLiteral implements StardogValue, Literal {
	/**
	 * The value of this literal
	 */
	private final int mInt;

	public StardogIntLiteral(int aInt) {
		super(StardogValueFactory.XSD.INT);
		mInt = aInt;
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
				return mInt == lit.intValue() && Objects.equal(getDatatype(), lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public boolean booleanValue() {
		// True only for 1; every other value, including 0, gives false.
		return mInt == 1;
	}

	public byte byteValue() {
		// Casting keeps only the low bits, so 300 becomes byte 44, and 70000 becomes short 4464.
		return (byte) mInt;
	}

	public short shortValue() {
		return (short) mInt;
	}

	@Override
	public int intValue() {
		return mInt;
	}

	@Override
	public long longValue() {
		return mInt;
	}

	@Override
	public BigDecimal decimalValue() {
		return new BigDecimal(mInt);
	}

	@Override
	public float floatValue() {
		// A float holds exact integers only up to 2^24, so 16777217 reads back as 16777216.0f.
		return mInt;
	}

	@Override
	public double doubleValue() {
		return mInt;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mInt);
	}
}
