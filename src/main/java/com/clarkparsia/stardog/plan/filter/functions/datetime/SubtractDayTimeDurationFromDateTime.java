/*
 * Subtracts an xsd dayTimeDuration from an xsd dateTime and gives back a dateTime. The input is
 * parsed into an XMLGregorianCalendar and turned into a mutable GregorianCalendar. The negated
 * duration is then added in place, and the changed calendar is turned back into XML form. The
 * result keeps the input's timezone and has all of its date and time fields.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class SubtractDayTimeDurationFromDateTime extends AbstractFunction {

	public SubtractDayTimeDurationFromDateTime() {
		super("subtractDayTimeDurationFromDateTime", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aDateLit1 = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);
			XMLGregorianCalendar aDate1 = DatatypeLiterals.asCalendar(aDateLit1, DatatypeConstants.DATETIME);
			// This calendar is changed in place by addTo below, so it has to be a fresh copy made
			// from the parsed value.
			final GregorianCalendar aDate = aDate1.toGregorianCalendar();

			Literal aDurationLit = assertTypedLiteral(theArgs[1], XMLSchema.DAYTIMEDURATION);
			Duration aDur = DatatypeLiterals.asDuration(aDurationLit, DatatypeConstants.DURATION_DAYTIME);

			// The duration is subtracted by adding its negation. Borrowing carries into larger
			// fields, so 00:30 minus 45 minutes lands on the previous day.
			aDur.negate().addTo(aDate);

			// newXMLGregorianCalendar takes every field and the timezone offset from the calendar,
			// so the result is a full dateTime and not just a date.
			return Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(aDate).toXMLFormat(), StardogValueFactory.XSD.DATETIME);
		}
		catch (DatatypeConfigurationException e) {
			// This is thrown from a catch clause, so the IllegalStateException handler next to it
			// does not wrap it.
			throw new IllegalStateException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
