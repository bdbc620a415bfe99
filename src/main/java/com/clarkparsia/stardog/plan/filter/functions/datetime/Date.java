/*
 * Builds an xsd:date value from three integer-typed literals for year, month and day and an
 * optional string literal naming a timezone. The timezone name is resolved through
 * java.util.TimeZone and its raw offset is turned from milliseconds into minutes for the XML
 * calendar.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Creates a value of type date.  The arguments are integer literals for year, month and day, and optionally
 *  a string literal naming the timezone.</p>
 *
 */
public final class Date extends AbstractFunction {

	public Date() {
		// Accepts three or four arguments; the fourth is the timezone.
		super("date", Ranges.closed(3, 4));
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		Literal year = assertTypedLiteral(args[0], XMLSchema.INTEGER);
		Literal month = assertTypedLiteral(args[1], XMLSchema.INTEGER);
		Literal day = assertTypedLiteral(args[2], XMLSchema.INTEGER);
		// The arity check in evaluate already limits args to three or four, so a length other than
		// four means no timezone was given.
		Literal tz = args.length == 4 ? assertStringLiteral(args[3]) : null;

		try {
			XMLGregorianCalendar newCal = DatatypeFactory.newInstance().newXMLGregorianCalendar();

			// The year uses integerValue, so large years pass as a BigInteger; setMonth and setDay
			// throw IllegalArgumentException for values outside their ranges.
			newCal.setYear(year.integerValue());
			newCal.setMonth(month.intValue());
			newCal.setDay(day.intValue());
			if (tz != null) {
				// getRawOffset ignores daylight saving, and TimeZone.getTimeZone gives GMT for an
				// unknown ID, so that case yields 0; a raw offset of 3600000 ms becomes 60
				// minutes.
				newCal.setTimezone((int)TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(tz.stringValue()).getRawOffset()));
			}
			return Values.literal(newCal);
		} catch (DatatypeConfigurationException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
