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
 * <p>The remainder of dividing the first numeric literal by the second, after promoting both to their common numeric
 * type. The result has the sign of the dividend; an integer or decimal division by zero is an error.</p>
 */
public final class Mod extends AbstractFunction implements MathFunction {

	public Mod() {
		super(XPathFunctions.ontology().mod.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		final Literal a = assertNumericLiteral(args[0]);
		final Literal b = assertNumericLiteral(args[1]);

		try {
			final URI common = NumericFunctions.commonNumericType(a.getDatatype(), b.getDatatype());

			Literal value = null;
			if (common.equals(XMLSchema.INTEGER)) {
				// a zero divisor throws ArithmeticException
				value = StardogValueFactory.instance().createLiteral(a.longValue() % b.longValue(), XMLSchema.INTEGER);
			}
			else if (common.equals(XMLSchema.DOUBLE)) {
				value = StardogValueFactory.instance().createLiteral(a.doubleValue() % b.doubleValue());
			}
			else if (common.equals(XMLSchema.DECIMAL)) {
				value = StardogValueFactory.instance().createLiteral(a.decimalValue().remainder(b.decimalValue()));
			}
			else if (common.equals(XMLSchema.FLOAT)) {
				value = StardogValueFactory.instance().createLiteral(a.floatValue() % b.floatValue());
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
		return "mod";
	}

	@Override
	public String getOpString() {
		return "%";
	}
}
