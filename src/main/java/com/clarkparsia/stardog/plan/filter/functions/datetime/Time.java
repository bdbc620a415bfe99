/*
 * Builds a time-of-day literal from an integer hour, an integer minute, a decimal seconds value
 * and an optional timezone name. The seconds are split into a whole part and a fraction on an
 * otherwise empty XMLGregorianCalendar. The named zone is turned into a minute offset before the
 * calendar becomes the literal.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.math.BigDecimal;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Creates a {@xsd:time} object.</p>
 *
 *
 */
public final class Time extends AbstractFunction {
	public Time() {
		// Takes three or four arguments; the fourth, if given, is the timezone name.
		super("time", Ranges.closed(3, 4));
	}

	@Override
	protected Value internalEvaluate(final Value... theValues) throws FunctionEvaluationException {
		final Literal aHour = assertTypedLiteral(theValues[0], StardogValueFactory.XSD.INTEGER);
		final Literal aMinute = assertTypedLiteral(theValues[1], StardogValueFactory.XSD.INTEGER);
		final Literal aSeconds = assertTypedLiteral(theValues[2], StardogValueFactory.XSD.DECIMAL);
		final Literal aTimezone = theValues.length == 4 ? assertStringLiteral(theValues[3]) : null;

		try {
			final XMLGregorianCalendar aCal = DatatypeFactory.newInstance().newXMLGregorianCalendar();

			aCal.setHour(aHour.intValue());
			aCal.setMinute(aMinute.intValue());
			// intValue truncates, so 30.25 stores second 30, and the remainder is set as the
			// fraction below.
			aCal.setSecond(aSeconds.decimalValue().intValue());

			if (aTimezone != null) {
				// The zone's raw offset, which is in milliseconds and leaves out daylight saving,
				// becomes minutes: 3600000 gives 60. TimeZone.getTimeZone returns GMT for an
				// unrecognized ID, so such a name yields offset 0 rather than an error.
				aCal.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTimezone.stringValue()).getRawOffset()));
			}

			final BigDecimal aFractions = aSeconds.decimalValue().subtract(new BigDecimal(aCal.getSecond()));

			// A zero fraction is left unset so whole seconds print with no fractional part: 30.25
			// adds 0.25, while 30.0 adds nothing.
			if (aFractions.compareTo(BigDecimal.ZERO) != 0) {
				aCal.setFractionalSecond(aFractions);
			}

			return Values.literal(aCal);
		}
		catch (DatatypeConfigurationException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
