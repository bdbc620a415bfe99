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
 *
 */
public final class SubtractYearMonthDurationFromTime extends AbstractFunction {
	/**
	 * Takes exactly two arguments, and the first must be an xsd:dateTime.
	 */
	public SubtractYearMonthDurationFromTime() {
		super("subtractYearMonthDurationFromDateTime", Ranges.closed(2, 2));
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aDate = assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DATETIME);
			// A GregorianCalendar is used so that Calendar.add rolls the larger fields and clamps
			// the day of month.
			final GregorianCalendar aDateCal = DatatypeLiterals.asDateTime(aDate, DatatypeConstants.DATETIME).toGregorianCalendar();
			final Duration aDuration = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
			
			// Years before months, since clamping makes the order visible: 2012-02-29 minus P1Y1M
			// gives 2011-01-28, and months first would give 2011-01-29.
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
