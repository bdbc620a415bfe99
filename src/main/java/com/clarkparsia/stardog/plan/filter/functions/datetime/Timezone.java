/*
 * Turns the timezone of a date/time literal into an xsd:dayTimeDuration literal: the offset in
 * minutes is split into hours and minutes, each written only when it is nonzero, after a sign
 * prefix.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the timezone of a date/time value as an xsd:dayTimeDuration, e.g. "-PT5H" or "PT0S". A value without a
 * timezone is an error.</p>
 */
public final class Timezone extends CalendarFieldFunction {

	public Timezone() {
		super(XPathFunctions.ontology().timezone_from_dateTime.stringValue());
	}

	@Override
	protected Value evaluateCalendar(final XMLGregorianCalendar theCalendar) throws FunctionEvaluationException {
		// The offset is in minutes; field turns a value with no timezone into an evaluation error.
		final int aOffset = field(theCalendar.getTimezone());

		// Zero is handled separately because the general path would produce a bare "PT" with no
		// components.
		if (aOffset == 0) {
			return Values.literal("PT0S", XMLSchema.DAYTIMEDURATION);
		}

		// For an offset of -330 this gives 5 hours and 30 minutes, so the result is "-PT5H30M"; an
		// offset of 60 gives "PT1H".
		final int aHours = Math.abs(aOffset) / 60;
		final int aMinutes = Math.abs(aOffset) % 60;

		final StringBuilder aDuration = new StringBuilder();
		aDuration.append(aOffset < 0 ? "-PT" : "PT");
		if (aHours != 0) {
			aDuration.append(aHours).append('H');
		}
		if (aMinutes != 0) {
			aDuration.append(aMinutes).append('M');
		}

		return Values.literal(aDuration.toString(), XMLSchema.DAYTIMEDURATION);
	}
}
