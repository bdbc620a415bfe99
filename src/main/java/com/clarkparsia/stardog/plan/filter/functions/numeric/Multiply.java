/*
 * Multiplies two numeric literals as a filter function. NumericFunctions.commonNumericType picks
 * the result datatype from the two argument datatypes, and the product is computed in that type's
 * Java form and returned as a new literal from StardogValueFactory. Number conversion and
 * arithmetic failures surface as FunctionEvaluationException.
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

public final class Multiply extends AbstractFunction implements MathFunction {

	public Multiply() {
		super(XPathFunctions.ontology().multiply.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		final Literal a = assertNumericLiteral(args[0]);
		final Literal b = assertNumericLiteral(args[1]);

		try {
			// Example: xsd:integer 3 times xsd:decimal 1.5 gives common type xsd:decimal and the
			// product 4.5. Any datatype other than double, float or decimal counts as integer
			// here.
			final URI common = NumericFunctions.commonNumericType(a.getDatatype(), b.getDatatype());

			Literal value = null;
			if (common.equals(XMLSchema.INTEGER)) {
				// The integer branch multiplies BigInteger values, so large products stay exact,
				// and the result is written back through its string form.
				value = StardogValueFactory.instance().createLiteral(a.integerValue().multiply(b.integerValue()).toString(), XMLSchema.INTEGER);
			}
			else if (common.equals(XMLSchema.DOUBLE)) {
				value = StardogValueFactory.instance().createLiteral(a.doubleValue() * b.doubleValue());
			}
			else if (common.equals(XMLSchema.DECIMAL)) {
				value = StardogValueFactory.instance().createLiteral(a.decimalValue().multiply(b.decimalValue()));
			}
			else if (common.equals(XMLSchema.FLOAT)) {
				value = StardogValueFactory.instance().createLiteral(a.floatValue() * b.floatValue());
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
		return "multiply";
	}

	@Override
	public String getOpString() {
		return "*";
	}
}
