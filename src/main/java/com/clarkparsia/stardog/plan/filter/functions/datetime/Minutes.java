/*
 * Extracts the minutes from a date/time literal: the base class checks the datatype and parses the
 * label, then evaluateCalendar turns the minute field into an xsd:integer literal.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the minutes of a date/time value as an xsd:integer.</p>
 */
public final class Minutes extends CalendarFieldFunction {

	public Minutes() {
		super(XPathFunctions.ontology().minutes_from_dateTime.stringValue());
	}

	@Override
	protected Value evaluateCalendar(final XMLGregorianCalendar theCalendar) throws FunctionEvaluationException {
		// field turns an undefined minute, as in an xsd:date, into an evaluation error; otherwise
		// the value is passed through unchanged as an integer.
		return StardogValueFactory.instance().createLiteral(field(theCalendar.getMinute()), XMLSchema.INTEGER);
	}
}
