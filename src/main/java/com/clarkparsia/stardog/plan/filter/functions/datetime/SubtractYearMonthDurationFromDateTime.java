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
 * <p>Subtracts a {@xsd:yearMonthDuration} from a {@xsd:datetime}. The result is a {@xsd:datetime}</p>
 *
 */
public final class SubtractYearMonthDurationFromDateTime extends AbstractFunction {
	/**
	 * Takes exactly two arguments: an xsd:dateTime, then an xsd:yearMonthDuration.
	 */
	public SubtractYearMonthDurationFromDateTime() {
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
			
			// Years and months go in one step as a total of months, so the day is clamped once: 2012-02-29
			// minus P1Y1M gives 2011-01-29. The duration's sign is kept, so minus -P1M moves forward.
			aDateCal.add(Calendar.MONTH, (aDuration.getYears() * 12 + aDuration.getMonths()) * -aDuration.getSign());
			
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
