/*
 * Multiplies an xsd dayTimeDuration by a number typed xsd double, and gives back a dayTimeDuration
 * literal. Duration.multiply carries fractional parts down into smaller fields, so P1D times 0.5
 * gives 12 hours. A number that cannot be parsed, or an IllegalStateException from the duration
 * arithmetic, is reported as an evaluation error.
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

public final class MultiplyDayTimeDurations extends AbstractFunction {

	public MultiplyDayTimeDurations() {
		super("multiplyDayTimeDurations", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			Duration aDuration = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[0], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);

			Literal aFactorDecimal = assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DOUBLE);

			// The double literal is read as a BigDecimal because that is the type
			// Duration.multiply takes.
			return Values.literal(aDuration.multiply(aFactorDecimal.decimalValue()).toString(), StardogValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
