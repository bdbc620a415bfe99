/*
 * Divides an xsd dayTimeDuration by a number typed xsd double, and gives back a dayTimeDuration
 * literal. The division is done by multiplying the duration by the reciprocal of the divisor.
 * Duration.multiply carries fractions down into smaller fields, so PT1H divided by 4 uses the
 * factor 0.25 and gives 15 minutes.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class DivideDayTimeDurations extends AbstractFunction {

	public DivideDayTimeDurations() {
		super("divideDayTimeDurations", 2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			Duration aDuration = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[0], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);

			Literal aDivisorLit = assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DOUBLE);

			// The reciprocal is rounded to DECIMAL128, which is 34 digits, so divisors like 3
			// whose reciprocal never terminates still give a value. A divisor of zero makes divide
			// throw ArithmeticException, and that is reported below as an evaluation error.
			return Values.literal(aDuration.multiply(BigDecimal.ONE.divide(aDivisorLit.decimalValue(), MathContext.DECIMAL128)).toString(), StardogValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
