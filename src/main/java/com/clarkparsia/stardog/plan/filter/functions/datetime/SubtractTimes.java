/*
 * Subtracts the second xsd time from the first and gives back an xsd dayTimeDuration. Both times
 * are turned into GregorianCalendar milliseconds. The times have no date, so both get the same
 * default date fields, and the difference comes only from the time of day and the timezone
 * offsets.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class SubtractTimes extends AbstractFunction {

	public SubtractTimes() {
		super("subtractTimes", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aTimeLit1 = assertTypedLiteral(theArgs[0], XMLSchema.TIME);
			final Literal aTimeLit2 = assertTypedLiteral(theArgs[1], XMLSchema.TIME);

			XMLGregorianCalendar aTime1 = DatatypeLiterals.asCalendar(aTimeLit1, DatatypeConstants.TIME);
			XMLGregorianCalendar aTime2 = DatatypeLiterals.asCalendar(aTimeLit2, DatatypeConstants.TIME);

			// For 10:00:00 minus 08:30:00 the difference is 5,400,000 ms, which is one hour and
			// thirty minutes. A first time that is earlier gives a negative duration.
			long aDiff = aTime1.toGregorianCalendar().getTimeInMillis() - aTime2.toGregorianCalendar().getTimeInMillis();

			return Values.literal(DatatypeFactory.newInstance().newDurationDayTime(aDiff).toString(), StardogValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (DatatypeConfigurationException e) {
			// This is thrown from a catch clause, so the IllegalStateException handler below does
			// not catch it. It reaches the caller unwrapped.
			throw new IllegalStateException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}

}
