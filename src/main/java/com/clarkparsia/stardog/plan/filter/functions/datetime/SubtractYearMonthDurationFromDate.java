package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Subtracts a {@xsd:yearMonthDuration}. The result is a {@xsd:date}</p>
 * 
 */
public final class SubtractYearMonthDurationFromDate extends AbstractFunction {
	/**
	 * Takes exactly two arguments: an xsd:date, then an xsd:yearMonthDuration.
	 */
	public SubtractYearMonthDurationFromDate() {
		super("subtractYearMonthDurationFromDate", Ranges.closed(2, 2));
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aDate = assertTypedLiteral(theArgs[0], XMLSchema.DATE);
			// The date becomes a GregorianCalendar so that Calendar.add can roll fields and
			// clamp the day of month.
			final XMLGregorianCalendar aResult = DatatypeLiterals.asCalendar(aDate, DatatypeConstants.DATE);
			final GregorianCalendar aDateCal = aResult.toGregorianCalendar();
			final Duration aDuration = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
			
			// Years and months go in one step as a total of months, with the duration's sign, so the
			// day is clamped once: 2012-02-29 minus P1Y1M gives 2011-01-29.
			aDateCal.add(Calendar.MONTH, (aDuration.getYears() * 12 + aDuration.getMonths()) * -aDuration.getSign());
			
			// The input's own timezone, or none, is kept.
			aResult.setYear(aDateCal.get(Calendar.YEAR));
			aResult.setMonth(aDateCal.get(Calendar.MONTH) + 1);
			aResult.setDay(aDateCal.get(Calendar.DAY_OF_MONTH));
			return Values.literal(aResult.toXMLFormat(), XMLSchema.DATE);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
