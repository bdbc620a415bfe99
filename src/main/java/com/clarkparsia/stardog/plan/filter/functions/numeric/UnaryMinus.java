/*
 * Negates one numeric literal and returns a new literal of the same datatype, computing in long,
 * double, BigDecimal or float as the datatype dictates. Parse and arithmetic failures are rethrown
 * as FunctionEvaluationException.
 */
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

public final class UnaryMinus extends AbstractFunction implements MathFunction {

	public UnaryMinus() {
		super(XPathFunctions.ontology().unary_minus.stringValue(),1);
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		try {
			final Literal a = assertNumericLiteral(args[0]);
			// The operand keeps its own datatype instead of being promoted. Only the four base
			// types are accepted, so xsd:int, for example, reaches the exception below.
			final URI datatype = a.getDatatype();

			Literal value = null;
			if (datatype.equals(XMLSchema.INTEGER)) {
				// The value is read as a long, so an integer outside the long range fails to parse
				// and is reported through the NumberFormatException handler.
				value = StardogValueFactory.instance().createLiteral(a.longValue() * -1, XMLSchema.INTEGER);
			}
			else if (datatype.equals(XMLSchema.DOUBLE)) {
				// Negating 0.0 gives -0.0.
				value = StardogValueFactory.instance().createLiteral(a.doubleValue() * -1.0d);
			}
			else if (datatype.equals(XMLSchema.DECIMAL)) {
				// Multiplying by -1 keeps the scale: 1.50 becomes -1.50.
				value = StardogValueFactory.instance().createLiteral(a.decimalValue().multiply(new BigDecimal("-1")));
			}
			else if (datatype.equals(XMLSchema.FLOAT)) {
				value = StardogValueFactory.instance().createLiteral(a.floatValue() * -1.0f);
			}
			else {
				// Reached for any numeric datatype besides the four above; the exception carries
				// no cause.
				throw new FunctionEvaluationException();
			}

			return value;
		}
		catch (NumberFormatException e) {
			// A lexical form that does not parse as the chosen Java type surfaces here as an
			// evaluation error.
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "unaryMinus";
	}

	@Override
	public String getOpString() {
		// Returns the function name rather than a symbol such as Subtract's "-".
		return "unaryMinus";
	}
}
