package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Base of the SPARQL accessors of date/time values (YEAR, MONTH, ..., TZ): the single argument must be a literal
 * of a date/time datatype with a valid lexical form.</p>
 */
abstract class CalendarFieldFunction extends AbstractFunction {

	protected CalendarFieldFunction(final String theName) {
		super(theName, 1);
	}

	@Override
	protected final Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLit = assertLiteral(theArgs[0]);

		if (!EvalUtil.isCalendarDatatype(aLit.getDatatype())) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a date/time literal, was: " + aLit);
		}

		final XMLGregorianCalendar aCal;
		try {
			aCal = aLit.calendarValue();
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException(e);
		}

		return evaluateCalendar(aCal);
	}

	/**
	 * Computes the result from the parsed date/time value.
	 */
	protected abstract Value evaluateCalendar(final XMLGregorianCalendar theCalendar) throws FunctionEvaluationException;

	/**
	 * Returns the value of a field, which is an error when the value has no such field (e.g. the hours of a date).
	 */
	protected final int field(final int theValue) throws FunctionEvaluationException {
		if (theValue == DatatypeConstants.FIELD_UNDEFINED) {
			throw new FunctionEvaluationException("The value has no field for " + getName());
		}

		return theValue;
	}
}
