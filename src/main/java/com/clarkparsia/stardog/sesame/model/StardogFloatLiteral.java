/*
 * Float literal. The label comes from DatatypeConverter.printFloat, and the narrower numeric views
 * are Java casts. Equality compares the other literal's floatValue and requires an equal datatype,
 * checked null-safely with Objects.equal. An IllegalArgumentException from the other literal
 * counts as inequality.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;

/**
 * <p>
 * A float literal value.
 * </p>
 *
 */
final class StardogFloatLiteral extends AbstractStardogTypedLiteral implements StardogValue, Literal {
	/**
	 * The value of this literal
	 */
	private final float mFloat;

	public StardogFloatLiteral(float aFloat) {
		super(StardogValueFactory.XSD.FLOAT);
		mFloat = aFloat;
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
				return mFloat == lit.floatValue() && Objects.equal(getDatatype(), lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;

	}

	@Override
	public String getLabel() {
		return DatatypeConverter.printFloat(mFloat);
	}

	public byte byteValue() {
		// The float goes to int first and is then narrowed, so 200.5f becomes 200 and then byte
		// -56.
		return (byte) mFloat;
	}

	public short shortValue() {
		return (short) mFloat;
	}

	@Override
	public int intValue() {
		return (int) mFloat;
	}

	@Override
	public long longValue() {
		return (long) mFloat;
	}

	@Override
	public BigDecimal decimalValue() {
		return new BigDecimal(mFloat);
	}

	@Override
	public float floatValue() {
		return mFloat;
	}

	@Override
	public double doubleValue() {
		// Widening keeps the float's binary value, so 0.1f reads back as 0.10000000149011612.
		return mFloat;
	}

	@Override
	public boolean booleanValue() {
		// True only for exactly 1.0f.
		return mFloat == 1.0f;
	}
}
