package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Subtracts an xsd dayTimeDuration from a value that must be typed xsd time.
 */
public final class SubtractDayTimeDurationFromTime extends AbstractFunction {

	public SubtractDayTimeDurationFromTime() {
		super("subtractDayTimeDurationFromTime", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aTimeLit1 = assertTypedLiteral(theArgs[0], XMLSchema.TIME);
			XMLGregorianCalendar aTime1 = DatatypeLiterals.asCalendar(aTimeLit1, DatatypeConstants.TIME);
			// The value is converted to GregorianCalendar so that add() carries across field
			// boundaries.
			final GregorianCalendar aTime = aTime1.toGregorianCalendar();

			Literal aDurationLit = assertTypedLiteral(theArgs[1], XMLSchema.DAYTIMEDURATION);
			Duration aDur = DatatypeLiterals.asDuration(aDurationLit, DatatypeConstants.DURATION_DAYTIME);

			// The duration is subtracted by adding its negation. Borrowing carries into larger
			// fields, so 00:30 minus 45 minutes lands on the previous day.
			aDur.negate().addTo(aTime);

			// The time of day of the result is serialized in XML form and typed xsd time.
			return Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendarTime(aTime.get(Calendar.HOUR_OF_DAY), aTime.get(Calendar.MINUTE), aTime.get(Calendar.SECOND), aTime.get(Calendar.MILLISECOND), aTime1.getTimezone()).toXMLFormat(), XMLSchema.TIME);
		}
		catch (DatatypeConfigurationException e) {
			// This is thrown from a catch clause, so the handler below does not see it.
			throw new IllegalStateException(e);
		}
		catch (IllegalStateException e) {
			// State errors from parsing or conversion become evaluation errors.
			throw new FunctionEvaluationException(e);
		}
	}
}
