/*
 * Raises one numeric literal to the power of another. Both values are read with doubleValue, the
 * result of Math.pow comes back as an xsd:double literal, and a NumberFormatException from either
 * lexical form becomes a FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Raises the first numeric literal to the power of the second. The result is an xsd:double.</p>
 */
public final class Pow extends AbstractFunction implements MathFunction {

	public Pow() {
		super("http://www.w3.org/2005/xpath-functions/math#pow", 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aBase = assertNumericLiteral(theArgs[0]);
		final Literal aExponent = assertNumericLiteral(theArgs[1]);

		try {
			// Two xsd:integer arguments 2 and 10 still give the double 1024.0. A negative base
			// with a fractional exponent, such as -8 and 0.5, gives NaN rather than an error.
			return StardogValueFactory.instance().createLiteral(Math.pow(aBase.doubleValue(), aExponent.doubleValue()));
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "POW";
	}

	@Override
	public String getOpString() {
		return "POW";
	}
}
