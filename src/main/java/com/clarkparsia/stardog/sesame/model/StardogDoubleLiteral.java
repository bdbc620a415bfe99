/*
 * Double literal. The label comes from DatatypeConverter.printDouble, the narrower numeric views
 * are Java casts, and equality needs the other literal's doubleValue to match and its datatype to
 * equal XMLSchema.DOUBLE. An IllegalArgumentException from the other literal counts as inequality.
 */
package com.clarkparsia.stardog.sesame.model;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * A literal representing a double primitive.
 *
 */
final class StardogDoubleLiteral extends AbstractStardogTypedLiteral implements StardogValue, Literal {
	/**
	 * The value of this literal
	 */
	private final double mDouble;

	public StardogDoubleLiteral(double aDouble) {
		super(StardogValueFactory.XSD.DOUBLE);
		mDouble = aDouble;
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
				// This is primitive ==, so 0.0 matches -0.0, and NaN matches only through the
				// identity check above.
				return mDouble == lit.doubleValue() && XMLSchema.DOUBLE.equals(lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;

	}

	@Override
	public String getLabel() {
		return DatatypeConverter.printDouble(mDouble);
	}

	public byte byteValue() {
		// The double goes to int first and is then narrowed, so 300.7 becomes 300 and then byte
		// 44.
		return (byte) mDouble;
	}

	public short shortValue() {
		return (short) mDouble;
	}

	@Override
	public int intValue() {
		return (int) mDouble;
	}

	@Override
	public long longValue() {
		return (long) mDouble;
	}

	@Override
	public BigDecimal decimalValue() {
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		return new BigDecimal(mDouble);
	}

	@Override
	public float floatValue() {
		return (float) mDouble;
	}

	@Override
	public double doubleValue() {
		return mDouble;
	}

	@Override
	public boolean booleanValue() {
		// True only for exactly 1.0.
		return mDouble == 1.0;
	}
}
