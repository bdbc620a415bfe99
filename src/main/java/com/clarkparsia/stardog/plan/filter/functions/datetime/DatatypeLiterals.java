package com.clarkparsia.stardog.plan.filter.functions.datetime;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.openrdf.model.Literal;

/**
 * <p>Parses the lexical form of date, time and duration literals. A label that does not parse, or that is not of the
 * expected kind, raises an {@link IllegalStateException}, which the functions report as evaluation errors.</p>
 */
final class DatatypeLiterals {

	private DatatypeLiterals() {
	}

	private static DatatypeFactory factory() {
		try {
			return DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses the label of the literal as a calendar value of the given kind, e.g. {@link DatatypeConstants#DATE}.
	 */
	static XMLGregorianCalendar asCalendar(final Literal theLiteral, final QName theType) {
		final XMLGregorianCalendar aCal;
		try {
			aCal = factory().newXMLGregorianCalendar(theLiteral.getLabel());
		}
		catch (IllegalArgumentException e) {
			throw new IllegalStateException("Invalid " + theType.getLocalPart() + " value: " + theLiteral.getLabel(), e);
		}

		// getXMLSchemaType itself throws IllegalStateException for a combination of fields that is no schema type
		if (!aCal.getXMLSchemaType().equals(theType)) {
			throw new IllegalStateException("Not a " + theType.getLocalPart() + " value: " + theLiteral.getLabel());
		}

		return aCal;
	}

	/**
	 * Same as {@link #asCalendar}, for a dateTime.
	 */
	static XMLGregorianCalendar asDateTime(final Literal theLiteral, final QName theType) {
		return asCalendar(theLiteral, theType);
	}

	/**
	 * Parses the label of the literal as a duration of the given kind: {@link DatatypeConstants#DURATION_DAYTIME},
	 * {@link DatatypeConstants#DURATION_YEARMONTH} or {@link DatatypeConstants#DURATION}.
	 */
	static Duration asDuration(final Literal theLiteral, final QName theType) {
		try {
			if (DatatypeConstants.DURATION_DAYTIME.equals(theType)) {
				return factory().newDurationDayTime(theLiteral.getLabel());
			}
			else if (DatatypeConstants.DURATION_YEARMONTH.equals(theType)) {
				return factory().newDurationYearMonth(theLiteral.getLabel());
			}
			else {
				return factory().newDuration(theLiteral.getLabel());
			}
		}
		catch (IllegalArgumentException e) {
			throw new IllegalStateException("Invalid " + theType.getLocalPart() + " value: " + theLiteral.getLabel(), e);
		}
		catch (UnsupportedOperationException e) {
			throw new IllegalStateException("Invalid " + theType.getLocalPart() + " value: " + theLiteral.getLabel(), e);
		}
	}
}
