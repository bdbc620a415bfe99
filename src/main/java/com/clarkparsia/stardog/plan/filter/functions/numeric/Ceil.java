package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the smallest number with no fractional part that is greater than or equal
 * to the input. A {@link xs:decimal} value will return a {@link xs:decimal} itself.</p>
 *
 *
 */
public final class Ceil extends AbstractFunction implements MathFunction {
	public Ceil() {
		// Takes exactly one numeric argument.
		super(XPathFunctions.ontology().ceil.stringValue(), 1);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aLit = assertNumericLiteral(theArgs[0]);
			final URI aDatatype = aLit.getDatatype();
			Literal aOut = null;

			if (aDatatype.equals(XMLSchema.INTEGER)) {
				// An integer input is its own ceiling, so its long value is used as is.
				aOut = StardogValueFactory.instance().createLiteral(aLit.longValue(), XMLSchema.INTEGER);
			} 
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				aOut = StardogValueFactory.instance().createLiteral(Math.ceil(aLit.doubleValue()));
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				// The decimal path rounds toward positive infinity at scale 0, so the result has no fractional digits:
				// 2.1 gives 3.
				aOut = StardogValueFactory.instance().createLiteral(aLit.decimalValue().setScale(0, RoundingMode.CEILING));
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				aOut = StardogValueFactory.instance().createLiteral((float)Math.ceil(aLit.floatValue()));
			}
			else {
				// Any other numeric datatype is read as a long, its own ceiling, and the result is
				// typed xsd:decimal.
				aOut = StardogValueFactory.instance().createLiteral(aLit.longValue(), XMLSchema.DECIMAL);
			}

			return aOut;
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "CEIL";
	}

	@Override
	public String getOpString() {
		return "CEIL";
	}
}
