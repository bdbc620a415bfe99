package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Rounds a numeric literal to the nearest whole number, keeping its datatype for integer, double, decimal and
 * float; any other numeric datatype yields an xsd:decimal.</p>
 *
 * @see RoundHalfToEven
 */
public final class Round extends AbstractFunction implements MathFunction {

	public Round() {
		super(XPathFunctions.ontology().round.stringValue(),1);
	}

	@Override
	public String toString() {
		return "ROUND";
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		try {
			final Literal a = assertNumericLiteral(args[0]);
			final URI datatype = a.getDatatype();

			Literal value = null;
			if (datatype.equals(XMLSchema.INTEGER)) {
				// An integer is already whole, so only its value is carried over.
				value = StardogValueFactory.instance().createLiteral(a.longValue(), XMLSchema.INTEGER);
			}
			else if (datatype.equals(XMLSchema.DOUBLE)) {
				// Math.round rounds halves toward positive infinity: 2.5 gives 3.0 and -2.5 gives
				// -2.0.
				value = StardogValueFactory.instance().createLiteral((double) java.lang.Math.round(a.doubleValue()));
			}
			else if (datatype.equals(XMLSchema.DECIMAL)) {
				// Halves round toward positive infinity, as for double, on the exact decimal, and the
				// result has scale 0.
				value = StardogValueFactory.instance().createLiteral(a.decimalValue().add(new BigDecimal("0.5")).setScale(0, RoundingMode.FLOOR));
			}
			else if (datatype.equals(XMLSchema.FLOAT)) {
				value = StardogValueFactory.instance().createLiteral((float) java.lang.Math.round(a.floatValue()));
			}
			else {
				// Other numeric datatypes are read as a long and typed xsd:decimal. A lexical form
				// that does not parse as a long goes to the NumberFormatException handler.
				value = StardogValueFactory.instance().createLiteral(a.longValue(), XMLSchema.DECIMAL);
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
	public String getOpString() {
		return "ROUND";
	}
}
