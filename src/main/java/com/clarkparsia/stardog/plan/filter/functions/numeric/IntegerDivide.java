package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Performs a division operation and returns the integer result</p>
 *
 *
 */
public final class IntegerDivide extends AbstractFunction implements MathFunction {
	public IntegerDivide() {
		super(XPathFunctions.ontology().integer_divide.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLeft = assertNumericLiteral(theArgs[0]);
		final Literal aRight = assertNumericLiteral(theArgs[1]);
		try {
			// Two integers resolve to xsd:decimal here, so they use divideToIntegralValue.
			final URI aDatatype = getCommonDatatype(aLeft.getDatatype(), aRight.getDatatype());
			// Every branch truncates toward zero, so -7 divided by 2 gives -3. The result is
			// always typed xsd:integer.
			long aRes;
			if (aDatatype.equals(XMLSchema.INTEGER)) {
				aRes = aLeft.longValue() / aRight.longValue();
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				// Casting a double to long sends Infinity to Long.MAX_VALUE and NaN to 0, so a
				// zero divisor is reported as an evaluation error before dividing.
				if (aRight.doubleValue() == 0) {
					throw new FunctionEvaluationException();
				}
				aRes = (long)(aLeft.doubleValue() / aRight.doubleValue());
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				final BigDecimal aLeftDecimal = aLeft.decimalValue();
				final BigDecimal aRightDecimal = aRight.decimalValue();

				// A zero divisor throws ArithmeticException, which is reported as an evaluation
				// error.
				aRes = aLeftDecimal.divideToIntegralValue(aRightDecimal).longValue();
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				if (aRight.floatValue() == 0) {
					throw new FunctionEvaluationException();
				}
				aRes = (long)(aLeft.floatValue() / aRight.floatValue());
			}
			else {
				throw new FunctionEvaluationException();
			}

			return StardogValueFactory.instance().createLiteral(aRes, XMLSchema.INTEGER);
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
		return "integerDivide";
	}

	@Override
	public String getOpString() {
		return "i/";
	}

	/**
	 * <p>Returns the "least specific" ie, "least encompassing" datatype of the two param</p>
	 *
	 * @param theLeft the left datatype
	 * @param theRight the right datatype
	 * @return a datatypes
	 */
	protected URI getCommonDatatype(final URI theLeft, final URI theRight) {
		// Uses the same precedence as Divide: double, then float, then decimal. Two integers yield
		// decimal.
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
}
