/*
 * Extracts the seconds of a date/time literal, including any fraction: the base class parses the
 * argument and evaluateCalendar adds the fractional part to the whole seconds as a BigDecimal.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;

/**
 * <p>Returns the seconds of a date/time value, with their fraction, as an xsd:decimal.</p>
 */
public final class Seconds extends CalendarFieldFunction {

	public Seconds() {
		super(XPathFunctions.ontology().seconds_from_dateTime.stringValue());
	}

	@Override
	protected Value evaluateCalendar(final XMLGregorianCalendar theCalendar) throws FunctionEvaluationException {
		// field rejects values without seconds, such as an xsd:date; using BigDecimal keeps the
		// fraction exact when it is added.
		BigDecimal aSeconds = BigDecimal.valueOf(field(theCalendar.getSecond()));

		// A calendar without a fraction returns null here, so only the whole seconds are used; for
		// "12:00:30.5" the result is 30 plus 0.5, giving 30.5.
		if (theCalendar.getFractionalSecond() != null) {
			aSeconds = aSeconds.add(theCalendar.getFractionalSecond());
		}

		return StardogValueFactory.instance().createLiteral(aSeconds);
	}
}
