/*
 * Builds an xsd dateTime literal from six required parts and one optional timezone part, through
 * an XMLGregorianCalendar. Year, month, day, hour and minute must be xsd integers and seconds an
 * xsd decimal. The seventh argument, if given, must be a string holding a timezone ID.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import java.math.BigDecimal;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class DateTime extends AbstractFunction {

	public DateTime() {
		super("dateTime", Ranges.closed(6, 7));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {

		final Literal year = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER);
		final Literal month = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER);
		final Literal day = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER);
		final Literal hour = assertTypedLiteral(theArgs[3], XMLSchema.INTEGER);
		final Literal minute = assertTypedLiteral(theArgs[4], XMLSchema.INTEGER);
		final Literal second = assertTypedLiteral(theArgs[5], XMLSchema.DECIMAL);
		final Literal timezone = (theArgs.length == 7) ? assertStringLiteral(theArgs[6]) : null;

		try {
			DatatypeFactory aFactory = DatatypeFactory.newInstance();
			XMLGregorianCalendar aDateTime = aFactory.newXMLGregorianCalendar();
			// The year is set from the full BigInteger, so it is not limited to the int range. The
			// other fields go through intValue.
			aDateTime.setYear(year.integerValue());
			aDateTime.setMonth(month.intValue());
			aDateTime.setDay(day.intValue());
			aDateTime.setHour(hour.intValue());
			aDateTime.setMinute(minute.intValue());
			// Only the whole part of the seconds is set here. The fraction is split off below,
			// because setSecond takes an int.
			aDateTime.setSecond(second.decimalValue().intValue());
			if (timezone != null) {
				// The raw offset leaves out daylight saving and is given in milliseconds, so it is
				// converted to the minutes that setTimezone expects. For example, an offset of
				// -18,000,000 ms becomes -300. A JDK TimeZone lookup with an ID it does not know
				// gives GMT, so the offset is 0.
				aDateTime.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(timezone.stringValue()).getRawOffset()));
			}
			
			// The fraction is the decimal seconds minus the whole seconds already set. For 12.5
			// this is 12.5 - 12 = 0.5.
			BigDecimal fs = second.decimalValue().subtract(new BigDecimal(aDateTime.getSecond()));
			
			// A zero fraction is left unset, so that a value like 12.0 adds no fractional digits
			// to the lexical form.
			if (fs.compareTo(BigDecimal.ZERO) != 0) {
				aDateTime.setFractionalSecond(fs);
			}

			return Values.literal(aDateTime);
		}
		catch (DatatypeConfigurationException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
