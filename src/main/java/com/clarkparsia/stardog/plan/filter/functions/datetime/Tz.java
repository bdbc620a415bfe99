package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;

/**
 * <p>The SPARQL TZ function: the timezone of a date/time value as a simple literal, "Z" for UTC, e.g. "-05:00"
 * otherwise, and the empty string when the value has no timezone.</p>
 */
public final class Tz extends CalendarFieldFunction {

	public Tz() {
		super("TZ");
	}

	@Override
	protected Value evaluateCalendar(final XMLGregorianCalendar theCalendar) throws FunctionEvaluationException {
		final int aOffset = theCalendar.getTimezone();

		if (aOffset == DatatypeConstants.FIELD_UNDEFINED) {
			return Values.literal("");
		}
		else if (aOffset == 0) {
			return Values.literal("Z");
		}

		return Values.literal(String.format("%s%02d:%02d", aOffset < 0 ? "-" : "+", Math.abs(aOffset) / 60, Math.abs(aOffset) % 60));
	}
}
