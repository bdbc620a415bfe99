/*
 * Divides two numeric literals, picking the arithmetic from the widest datatype of the pair as
 * ranked by getCommonDatatype: double, then float, then decimal. Decimal division first tries an
 * exact quotient and falls back to a fixed 24-digit scale. Arithmetic and number-format failures
 * are turned into evaluation errors.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Performs a division calculation</p>
 *
 *
 */
@Singleton
public final class Divide extends AbstractFunction implements MathFunction {
	public Divide() {
		// Registered under the XPath divide name with exactly two arguments.
		super(XPathFunctions.ontology().divide.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLeft = assertNumericLiteral(theArgs[0]);
		final Literal aRight = assertNumericLiteral(theArgs[1]);

		try {
			final URI aDatatype = getCommonDatatype(aLeft.getDatatype(), aRight.getDatatype());
			Literal aOut = null;

			if (aDatatype.equals(XMLSchema.INTEGER)) {
				aOut = StardogValueFactory.instance().createLiteral(aLeft.longValue() / aRight.longValue(), XMLSchema.INTEGER);
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				// Double division does not throw on a zero divisor; it yields infinity or NaN.
				aOut = StardogValueFactory.instance().createLiteral(aLeft.doubleValue() / aRight.doubleValue());
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				final BigDecimal aLeftDecimal = aLeft.decimalValue();
				final BigDecimal aRightDecimal = aRight.decimalValue();

				try {
					// MathContext.UNLIMITED gives the exact quotient, so 1/8 yields 0.125, but it
					// throws ArithmeticException when the expansion never ends.
					aOut = StardogValueFactory.instance().createLiteral(aLeftDecimal.divide(aRightDecimal, MathContext.UNLIMITED));
				}
				catch (ArithmeticException e) {
					// Non-terminating quotients are rounded half-up to 24 fractional digits, so
					// 1/3 gives 0 followed by 24 threes after the point. A zero divisor throws
					// again here and is caught by the outer handler.
					aOut = StardogValueFactory.instance().createLiteral(aLeftDecimal.divide(aRightDecimal, 24, RoundingMode.HALF_UP));
				}
			} 
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				aOut = StardogValueFactory.instance().createLiteral(aLeft.floatValue() / aRight.floatValue());
			}

			return aOut;
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		} 
		catch (ArithmeticException e) {
			// Reached for decimal division by zero and for long division by zero.
			throw new FunctionEvaluationException(e);
		}
	}

	/**
	 * <p>Returns the "least specific" ie, "least encompassing" datatype of the two param</p>
	 *
	 * @param theLeft the left datatype
	 * @param theRight the right datatype
	 * @return a datatypes
	 */
	protected URI getCommonDatatype(final URI theLeft, final URI theRight) {
		// Double outranks float, which outranks decimal; any other pairing, including two
		// integers, falls through to decimal.
		URI aOut = XMLSchema.INTEGER;

		// TOOD: duration types?

		if (theLeft.equals(XMLSchema.DOUBLE) || theRight.equals(XMLSchema.DOUBLE)) {
			aOut = XMLSchema.DOUBLE;
		}
		else if (theLeft.equals(XMLSchema.FLOAT) || theRight.equals(XMLSchema.FLOAT)) {
			aOut = XMLSchema.FLOAT;
		}
		else if (theLeft.equals(XMLSchema.DECIMAL) || theRight.equals(XMLSchema.DECIMAL)) {
			aOut = XMLSchema.DECIMAL;
		}
		else {
			aOut = XMLSchema.DECIMAL;
		}

		return aOut;
	}

	@Override
	public String toString() {
		return "divide";
	}

	@Override
	public String getOpString() {
		// Operator symbol exposed through MathFunction.
		return "/";
	}
}
