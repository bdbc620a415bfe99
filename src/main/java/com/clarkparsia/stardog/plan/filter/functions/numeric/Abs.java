/*
 * Computes the absolute value of one numeric literal, choosing the arithmetic by its datatype.
 * Double and float go through Math.abs, decimal through BigDecimal.abs, and any datatype EvalUtil
 * counts as an integer type through BigInteger. Any other datatype, or a NumberFormatException
 * from reading the lexical form, ends in a FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the absolute value of a numeric literal. Double, float and decimal inputs keep their datatype; any
 * integer type gives an xsd:integer.</p>
 */
public final class Abs extends AbstractFunction implements MathFunction {

	public Abs() {
		super(XPathFunctions.ontology().abs.stringValue(), 1);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aLit = assertNumericLiteral(theArgs[0]);
			final URI aDatatype = aLit.getDatatype();
			Literal aOut = null;

			if (aDatatype.equals(XMLSchema.DOUBLE)) {
				// Math.abs maps -0.0 to 0.0 and leaves NaN as NaN.
				aOut = StardogValueFactory.instance().createLiteral(Math.abs(aLit.doubleValue()));
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				aOut = StardogValueFactory.instance().createLiteral(Math.abs(aLit.floatValue()));
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				// BigDecimal.abs keeps the scale, so -1.50 gives 1.50.
				aOut = StardogValueFactory.instance().createLiteral(aLit.decimalValue().abs());
			}
			else if (EvalUtil.isIntegerDatatype(aDatatype)) {
				// BigInteger cannot overflow here, unlike Math.abs on Long.MIN_VALUE. An xsd:int
				// of -5 comes back as "5" typed xsd:integer, not xsd:int.
				aOut = StardogValueFactory.instance().createLiteral(aLit.integerValue().abs().toString(), XMLSchema.INTEGER);
			}
			else {
				// Reached by a datatype that is numeric to assertNumericLiteral but matches none
				// of the branches above.
				throw new FunctionEvaluationException("Unsupported numeric datatype for " + this + ": " + aDatatype);
			}

			return aOut;
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "ABS";
	}

	@Override
	public String getOpString() {
		return "ABS";
	}
}
