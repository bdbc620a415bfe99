/*
 * Boolean literal with exactly two instances, TRUE and FALSE, handed out by create; the private
 * constructor is called only for these two fields. The label is "true" or "false". Every numeric
 * conversion throws IllegalArgumentException. Two literals are equal when the other literal's
 * booleanValue matches and its datatype equals the factory's XSD.BOOLEAN.
 */
package com.clarkparsia.stardog.sesame.model;

import java.math.BigDecimal;

import org.openrdf.model.Literal;

/**
 * <p>
 * A boolean literal value.
 * </p>
 *
 */
final class StardogBooleanLiteral extends AbstractStardogTypedLiteral {
	private final boolean mBoolean;

	public static final Literal TRUE = new StardogBooleanLiteral(true);
	public static final Literal FALSE = new StardogBooleanLiteral(false);

	private StardogBooleanLiteral(boolean label) {
		super(StardogValueFactory.XSD.BOOLEAN);
		mBoolean = label;
	}

	public static Literal create(boolean bool) {
		return bool ? TRUE : FALSE;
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

			// If the other literal throws IllegalArgumentException from booleanValue, the two are
			// treated as unequal instead of the exception propagating.
			try {
				return mBoolean == lit.booleanValue() && StardogValueFactory.XSD.BOOLEAN.equals(lit.getDatatype());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		return false;

	}

	@Override
	public String getLabel() {
		return String.valueOf(mBoolean);
	}

	public byte byteValue() {
		// No numeric reading of a boolean is offered, so every numeric accessor throws.
		throw new IllegalArgumentException();
	}

	public short shortValue() {
		throw new IllegalArgumentException();
	}

	@Override
	public int intValue() {
		throw new IllegalArgumentException();
	}

	@Override
	public long longValue() {
		throw new IllegalArgumentException();
	}

	@Override
	public BigDecimal decimalValue() {
		throw new IllegalArgumentException();
	}

	@Override
	public float floatValue() {
		throw new IllegalArgumentException();
	}

	@Override
	public double doubleValue() {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean booleanValue() {
		return mBoolean;
	}
}
