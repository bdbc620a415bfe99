/*
 * Adds two numeric literals. NumericFunctions.commonNumericType first picks the type both are
 * promoted to, and the sum is then done in that type: BigInteger for integer, BigDecimal for
 * decimal, and primitive double or float arithmetic otherwise. Parse and arithmetic exceptions are
 * rethrown as FunctionEvaluationException.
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

/**
 * Adds two numeric literals after promoting both to their common numeric type.
 */
public final class Add extends AbstractFunction implements MathFunction {

	public Add() {
		super(XPathFunctions.ontology().add.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		final Literal a = assertNumericLiteral(args[0]);
		final Literal b = assertNumericLiteral(args[1]);

		try {
			final URI common = NumericFunctions.commonNumericType(a.getDatatype(), b.getDatatype());

			Literal value = null;
			if (common.equals(XMLSchema.INTEGER)) {
				// The sum is written back as a label, so "2" and "3" become the BigInteger 5 and
				// then "5" typed xsd:integer, with no overflow for large values.
				value = StardogValueFactory.instance().createLiteral(a.integerValue().add(b.integerValue()).toString(), XMLSchema.INTEGER);
			}
			else if (common.equals(XMLSchema.DOUBLE)) {
				// Double overflow gives Infinity rather than an exception, so a NaN or infinite
				// sum comes back as a literal.
				value = StardogValueFactory.instance().createLiteral(a.doubleValue() + b.doubleValue());
			}
			else if (common.equals(XMLSchema.DECIMAL)) {
				value = StardogValueFactory.instance().createLiteral(a.decimalValue().add(b.decimalValue()));
			}
			else if (common.equals(XMLSchema.FLOAT)) {
				// The float branch adds in float precision, so the sum is rounded to float, not to
				// double.
				value = StardogValueFactory.instance().createLiteral(a.floatValue() + b.floatValue());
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
		return "add";
	}

	@Override
	public String getOpString() {
		return "+";
	}
}
