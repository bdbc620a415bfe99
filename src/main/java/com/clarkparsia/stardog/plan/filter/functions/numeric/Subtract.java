/*
 * Subtracts the second numeric literal from the first as a filter function. It computes in the
 * datatype chosen by NumericFunctions.commonNumericType and returns a new literal from
 * StardogValueFactory. Number conversion and arithmetic failures become
 * FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class Subtract extends AbstractFunction implements MathFunction {

	public Subtract() {
		super(XPathFunctions.ontology().subtract.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		final Literal a = assertNumericLiteral(args[0]);
		final Literal b = assertNumericLiteral(args[1]);

		try {
			// Example: xsd:integer 5 minus xsd:double 1.5 promotes to xsd:double and yields 3.5.
			// Two xsd:int values fall through to the integer branch.
			final URI common = NumericFunctions.commonNumericType(a.getDatatype(), b.getDatatype());

			Literal value = null;
			if (common.equals(XMLSchema.INTEGER)) {
				// BigInteger subtraction keeps integer results exact however large they are, and
				// the string form becomes the lexical value of the xsd:integer literal.
				value = StardogValueFactory.instance().createLiteral(a.integerValue().subtract(b.integerValue()).toString(), XMLSchema.INTEGER);
			}
			else if (common.equals(XMLSchema.DOUBLE)) {
				value = StardogValueFactory.instance().createLiteral(a.doubleValue() - b.doubleValue());
			}
			else if (common.equals(XMLSchema.DECIMAL)) {
				value = StardogValueFactory.instance().createLiteral(a.decimalValue().subtract(b.decimalValue()));
			}
			else if (common.equals(XMLSchema.FLOAT)) {
				// Float arithmetic is single precision, so results can differ from the double
				// branch for the same inputs.
				value = StardogValueFactory.instance().createLiteral(a.floatValue() - b.floatValue());
			}

			return value;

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
		return "subtract";
	}

	@Override
	public String getOpString() {
		return "-";
	}
}
