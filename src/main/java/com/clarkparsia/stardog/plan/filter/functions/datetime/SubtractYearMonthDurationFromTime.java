package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Subtracts a {@xsd:yearMonthDuration}. The result is a {@xsd:time}</p>
 *
 *
 */
public final class SubtractYearMonthDurationFromTime extends AbstractFunction {
	/**
	 * Takes exactly two arguments, and the first must be an xsd:time.
	 */
	public SubtractYearMonthDurationFromTime() {
		super("subtractYearMonthDurationFromTime", Ranges.closed(2, 2));
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final XMLGregorianCalendar aTime = DatatypeLiterals.asCalendar(assertTypedLiteral(theArgs[0], XMLSchema.TIME), DatatypeConstants.TIME);
			DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
			
			// Years and months never change the time of day, so the input's own lexical form
			// (including its timezone, if any) is the result.
			return Values.literal(aTime.toXMLFormat(), XMLSchema.TIME);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
