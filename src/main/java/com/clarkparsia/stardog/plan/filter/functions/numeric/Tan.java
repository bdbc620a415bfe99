/*
 * Returns the tangent of one numeric literal. Its value is read with doubleValue whatever its
 * datatype, is taken as radians by Math.tan, and comes back as an xsd:double literal. A
 * NumberFormatException from reading the lexical form becomes a FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Returns the tangent of a numeric literal, read as an angle in radians. The result is an xsd:double.</p>
 */
public final class Tan extends AbstractFunction implements MathFunction {

	public Tan() {
		super("http://www.w3.org/2005/xpath-functions/math#tan", 1);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLit = assertNumericLiteral(theArgs[0]);

		try {
			// The tangent of Math.PI / 2 is a large finite value of about 1.633e16, not infinity,
			// because the argument only approximates a right angle.
			return StardogValueFactory.instance().createLiteral(Math.tan(aLit.doubleValue()));
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "TAN";
	}

	@Override
	public String getOpString() {
		return "TAN";
	}
}
