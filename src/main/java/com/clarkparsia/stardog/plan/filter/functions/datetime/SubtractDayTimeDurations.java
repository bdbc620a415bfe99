/*
 * Subtracts one xsd dayTimeDuration from another with Duration.subtract and gives back a
 * dayTimeDuration literal. Both arguments are checked and parsed in the same way. An
 * IllegalStateException from parsing or from the subtraction is reported as an evaluation error.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Value;

public final class SubtractDayTimeDurations extends AbstractFunction {

	public SubtractDayTimeDurations() {
		super("subtractDayTimeDurations", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			// The literal must be typed xsd:dayTimeDuration and is parsed as the day-time kind.
			Duration aDur1 = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DURATION_DAYTIME), DatatypeConstants.DURATION_DAYTIME);

			// The second argument goes through the same type check and parse as the first.
			Duration aDur2 = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DURATION_DAYTIME), DatatypeConstants.DURATION_DAYTIME);

			// Fields borrow across units, so PT1H minus PT90M gives a negative half hour. The
			// result carries its own sign.
			return Values.literal(aDur1.subtract(aDur2).toString(), StardogValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}

}
