/*
 * Multiplies an xsd yearMonthDuration by a number typed xsd double. A fraction of a year carries
 * into months, so P1Y times 1.5 gives one year and six months. A result that would keep a fraction
 * of a month makes Duration.multiply throw IllegalStateException, for example P1M times 0.5. That
 * exception is reported as an evaluation error, as is a number that cannot be parsed.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class MultiplyYearMonthDurations extends AbstractFunction {

	public MultiplyYearMonthDurations() {
		super("multiplyYearMonthDurations", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {

			final Literal aDurationLit = assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DURATION_YEARMONTH);

			final Literal aFactorDecimal = assertTypedLiteral(theArgs[1], XMLSchema.DOUBLE);

			Duration aDur = DatatypeLiterals.asDuration(aDurationLit, DatatypeConstants.DURATION_YEARMONTH);

			return Values.literal(aDur.multiply(aFactorDecimal.decimalValue()).toString(), StardogValueFactory.XSD.DURATION_YEARMONTH);

		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}

}
