/*
 * Implements unary plus. The single argument is returned as the same literal, unchanged, once it
 * passes the numeric check and its datatype is exactly xsd:integer, xsd:double, xsd:decimal or
 * xsd:float.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class UnaryPlus extends AbstractFunction implements MathFunction {

	public UnaryPlus() {
		super(XPathFunctions.ontology().unary_plus.stringValue(),1);
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		try {
			final Literal a = assertNumericLiteral(args[0]);
			final URI datatype = a.getDatatype();

			// Unlike the promotion in NumericFunctions, derived types such as xsd:int are rejected
			// here instead of being treated as integer, and the evaluation fails.
			if (!datatype.equals(XMLSchema.INTEGER) &&
				!datatype.equals(XMLSchema.DOUBLE) &&
				!datatype.equals(XMLSchema.DECIMAL) &&
				!datatype.equals(XMLSchema.FLOAT)) {
				throw new FunctionEvaluationException();
			}

			return a;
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
		return "unaryPlus";
	}

	@Override
	public String getOpString() {
		return "unaryPlus";
	}
}
