/*
 * Holds an RDF literal as its lexical label plus a datatype kept by the superclass, and turns the
 * label into numbers or a boolean on demand using the XML Schema lexical parsers of
 * DatatypeConverter. Each accessor reparses the label on every call, and the narrower integer
 * accessors cast down from the parsed long.
 */
package com.clarkparsia.stardog.sesame.model;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

final class StardogTypedLiteral extends AbstractStardogTypedLiteral {
	
	private final String mLabel;
	
	StardogTypedLiteral(final String label, final URI datatype) {
		super(datatype);
		
		mLabel = label;
	}
	
	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		}
		
		if (other == this) {
			return true;
		}
		
		if (other instanceof Literal) {
			final Literal o = (Literal) other;
			try {
                // Equality needs matching inherited hash codes as well as label and datatype; any
                // IllegalArgumentException raised while comparing counts as unequal.
                return (hashCode() == o.hashCode()
						&& mLabel.equals(o.getLabel())
						&& getDatatype().equals(o.getDatatype()));
			} catch (IllegalArgumentException e) {
				return false;
			}            

		}
		else {
			return false;
		}
	}
	
	@Override public String getLabel(){
		return mLabel;
	}
	
	
	/**
	 * The parsed long is cast, so out-of-range labels wrap: "300" gives 44.
	 */
	public byte byteValue() {
		return (byte) longValue();
	}

	
	public short shortValue() {
		return (short) longValue();
	}

	
	@Override public int intValue() {
		return (int) longValue();
	}
	
	
	/**
	 * A malformed label surfaces as IllegalArgumentException, and the int, short and byte
	 * accessors inherit this.
	 */
	@Override public long longValue() {
		try {
			return DatatypeConverter.parseLong(mLabel);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}
	
	
	@Override public BigDecimal decimalValue() {
		return DatatypeConverter.parseDecimal(getLabel());
	}
	
	
	@Override public float floatValue() {
		try {
			return DatatypeConverter.parseFloat(getLabel());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	
	@Override public double doubleValue() {
		try {
			return DatatypeConverter.parseDouble(getLabel());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}

	
	@Override public boolean booleanValue() {
		try {
			// True when the normalized label is "true" or the label parses as the long 1; anything
			// else is false, including labels that fail to parse.
			return StardogLiteral.normalize(getLabel()).equals("true") || longValue() == 1;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}	
}
