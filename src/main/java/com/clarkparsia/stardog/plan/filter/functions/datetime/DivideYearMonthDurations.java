/*
 * Divides an xsd yearMonthDuration by a number typed xsd double, by multiplying the duration by
 * the reciprocal of the divisor. A fraction of a year carries down into months, so P1Y divided by
 * 2 gives six months. When the result would hold a fraction of a month, Duration.multiply throws
 * IllegalStateException, and that is reported as an evaluation error.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class DivideYearMonthDurations extends AbstractFunction {

	public DivideYearMonthDurations() {
		super("divideYearMonthDurations", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			Duration aDuration = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);

			Literal aDivisorLit = assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DOUBLE);

			// The divide call has no MathContext, so a reciprocal that never terminates, such as
			// 1/3, throws ArithmeticException. So does a divisor of zero. Both are caught below.
			return Values.literal(aDuration.multiply(BigDecimal.ONE.divide(aDivisorLit.decimalValue())).toString(), StardogValueFactory.XSD.DURATION_YEARMONTH);
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}

}
