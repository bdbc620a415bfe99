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
 * <p>Returns the largest number with no fractional part that is less than or equal
 * to the input. A {@link xs:decimal} value will return a {@link xs:decimal} itself.</p>
 *
 *
 */
public final class Floor extends AbstractFunction implements MathFunction {
	public Floor() {
		// Takes exactly one numeric argument.
		super(XPathFunctions.ontology().floor.stringValue(), 1);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aLit = assertNumericLiteral(theArgs[0]);
			final URI aDatatype = aLit.getDatatype();
			Literal aOut = null;

			if (aDatatype.equals(XMLSchema.INTEGER)) {
				// An integer input is its own floor, so its long value is used as is.
				aOut = StardogValueFactory.instance().createLiteral(aLit.longValue(), XMLSchema.INTEGER);
			} 
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				aOut = StardogValueFactory.instance().createLiteral(Math.floor(aLit.doubleValue()));
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				// The decimal path rounds toward negative infinity at scale 0, so the result has no fractional digits:
				// 2.9 gives 2.
				aOut = StardogValueFactory.instance().createLiteral(aLit.decimalValue().setScale(0, RoundingMode.FLOOR));
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				aOut = StardogValueFactory.instance().createLiteral((float)Math.floor(aLit.floatValue()));
			}
			else {
				// Any other numeric datatype is read as a long, its own floor, and the result is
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
		return "FLOOR";
	}

	@Override
	public String getOpString() {
		return "FLOOR";
	}
}
