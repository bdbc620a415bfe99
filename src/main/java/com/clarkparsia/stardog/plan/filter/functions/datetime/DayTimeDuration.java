/*
 * Builds an xsd dayTimeDuration from days, hours, minutes and seconds, with an optional boolean
 * fifth argument that gives the sign. The parts are added up as one signed total in milliseconds.
 * The datatype factory then splits this total into normalized fields, and the duration is built
 * again from the fields that are not zero.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class DayTimeDuration extends AbstractFunction {

	public DayTimeDuration() {
		super("dateTimeDuration", Ranges.closed(4, 5));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aDayLit = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER);
			final Literal aHourLit = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER);
			final Literal aMinuteLit = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER);
			final Literal aSecsLit = assertNumericLiteral(theArgs[3]);

			// With only four arguments the duration is positive. A false fifth argument makes the
			// total negative.
			final boolean isPositive = theArgs.length == 5 ? assertTypedLiteral(theArgs[4], XMLSchema.BOOLEAN).booleanValue() : true;

			// Each part is turned into milliseconds so they can be summed and then normalized. For
			// example, 0 days and 25 hours give 90,000,000 ms, which later splits into 1 day and 1
			// hour.
			long aDays = aDayLit.longValue() * 24 * 60 * 60 * 1000;
			long aHours = aHourLit.longValue() * 60 * 60 * 1000;
			long aMinutes = aMinuteLit.longValue() * 60 * 1000;
			// Seconds may be fractional. They are scaled by 1000 and longValue drops anything
			// below a millisecond, so 1.0005 s becomes 1000 ms.
			long aSecs = aSecsLit.decimalValue().multiply(BigDecimal.valueOf(1000)).longValue();

			long aDurationMillis = (aDays + aHours + aMinutes + aSecs) * ((isPositive) ? 1 : -1);

			DatatypeFactory aDatatypeFactory = DatatypeFactory.newInstance();

			// newDurationDayTime splits the total back into fields, so 90,061,000 ms gives one day, one
			// hour, one minute and one second.
			Duration aDuration = aDatatypeFactory.newDurationDayTime(aDurationMillis);
			
			// Only positive fields are kept. A zero field stays null and is left out of the
			// lexical form. The sign of the whole sum is passed separately below.
			BigInteger days = (aDuration.getDays() > 0) ? BigInteger.valueOf(aDuration.getDays()) : null;
			BigInteger hours = (aDuration.getHours() > 0) ? BigInteger.valueOf(aDuration.getHours()) : null;
			BigInteger minutes = (aDuration.getMinutes() > 0) ? BigInteger.valueOf(aDuration.getMinutes()) : null;
			BigDecimal seconds = (((BigDecimal) aDuration.getField(DatatypeConstants.SECONDS)).floatValue() > 0) ? (BigDecimal) aDuration.getField(DatatypeConstants.SECONDS) : null;
			
			// When every field is zero, days is set to zero so that the duration still has at
			// least one field.
			if (days == null && hours == null && minutes == null && seconds == null) {
				days = BigInteger.ZERO;
			}

			// The sign comes from the signed total. The fields above are magnitudes.
			return Values.literal(DatatypeFactory.newInstance().newDuration(aDurationMillis >= 0, null, null, days, hours, minutes, seconds));
		}
		catch (NumberFormatException e) {
			// Failures while reading the numeric parts are reported as evaluation errors. A
			// missing datatype factory is a configuration problem and is thrown as
			// IllegalStateException.
			throw new FunctionEvaluationException(e);
		}
		catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
