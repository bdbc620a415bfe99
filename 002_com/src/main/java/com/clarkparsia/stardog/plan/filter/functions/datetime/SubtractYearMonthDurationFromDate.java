package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Subtracts a {@xsd:yearMonthDuration}. The result is a {@xsd:datetime}</p>
 * 
 */
public final class SubtractYearMonthDurationFromDate extends AbstractFunction {
	/**
	 * Takes exactly two arguments: an xsd:dateTime, then an xsd:yearMonthDuration.
	 */
	public SubtractYearMonthDurationFromDate() {
		super("subtractYearMonthDurationFromDateTime", Ranges.closed(2, 2));
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aDate = assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DATETIME);
			// The dateTime becomes a GregorianCalendar so that Calendar.add can roll fields and
			// clamp the day of month.
			final GregorianCalendar aDateCal = DatatypeLiterals.asDateTime(aDate, DatatypeConstants.DATETIME).toGregorianCalendar();
			final Duration aDuration = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
			
			// Years are subtracted before months, and the order changes clamped results:
			// 2012-02-29 minus P1Y1M gives 2011-01-28, but going months first gives 2011-01-29.
			aDateCal.add(Calendar.YEAR, aDuration.getYears() * -1);
			aDateCal.add(Calendar.MONTH, aDuration.getMonths() * -1);
			
			return Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(aDateCal).toXMLFormat(), XMLSchema.DATETIME);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (DatatypeConfigurationException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
