/*
 * Long literal that stores a long under the factory's XSD.LONG datatype, or under any datatype
 * passed in. The label is the decimal string, and the narrower views are casts. Equality compares
 * the other literal's longValue and requires an equal datatype, so the same number under two
 * different datatypes is not equal.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

/**
 * <p>
 * A long literal value.
 * </p>
 *
 */
final class StardogLongLiteral extends AbstractStardogTypedLiteral implements StardogValue, Literal {
	/**
	 * The value of this literal
	 */
	private final long mLong;

	public StardogLongLiteral(long aLong) {
		this(aLong, StardogValueFactory.XSD.LONG);
	}

	/**
	 * Lets other integer datatypes share this long storage; toString and equals then use the
	 * datatype given here.
	 */
	public StardogLongLiteral(long aLong, URI type) {
		super(type);
		mLong = aLong;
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
				return mLong == lit.longValue() && Objects.equal(getDatatype(), lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public String getLabel() {
		return String.valueOf(mLong);
	}

	public byte byteValue() {
		// Casting keeps only the low bits, so 4294967297 becomes int 1 and byte 1.
		return (byte) mLong;
	}

	public short shortValue() {
		return (short) mLong;
	}

	@Override
	public int intValue() {
		return (int) mLong;
	}

	@Override
	public long longValue() {
		return mLong;
	}

	@Override
	public BigDecimal decimalValue() {
		return new BigDecimal(mLong);
	}

	@Override
	public float floatValue() {
		return mLong;
	}

	@Override
	public double doubleValue() {
		// A double holds exact integers only up to 2^53, so 9007199254740993 becomes
		// 9007199254740992.0.
		return mLong;
	}

	@Override
	public boolean booleanValue() {
		// True only for 1.
		return mLong == 1;
	}
}
