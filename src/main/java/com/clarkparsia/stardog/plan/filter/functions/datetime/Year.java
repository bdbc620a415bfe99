/*
 * Extracts the year from a date/time literal: the base class validates and parses the argument,
 * then evaluateCalendar returns the calendar's year as an xsd:integer literal.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the year of a date/time value as an xsd:integer.</p>
 */
public final class Year extends CalendarFieldFunction {

	public Year() {
		super(XPathFunctions.ontology().year_from_dateTime.stringValue());
	}

	@Override
	protected Value evaluateCalendar(final XMLGregorianCalendar theCalendar) throws FunctionEvaluationException {
		// A value without a year, such as an xsd:time, makes field throw an evaluation error
		// instead of returning the undefined marker.
		return StardogValueFactory.instance().createLiteral(field(theCalendar.getYear()), XMLSchema.INTEGER);
	}
}
