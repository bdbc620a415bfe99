package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The xsd:integer cast. A string must be an integer lexical form; decimals and floating point numbers are truncated
 * toward zero (NaN and the infinities cannot be cast); booleans give 1 or 0.</p>
 */
public final class IntegerCast extends AbstractFunction {

	public IntegerCast() {
		super(XMLSchema.INTEGER.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:integer";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			final URI aDT = aLiteral.getDatatype();

			try {
				BigInteger aInteger = null;

				if (EvalUtil.isStringLiteral(aLiteral)) {
					aInteger = new BigInteger(aLiteral.getLabel().trim());
				}
				else if (XMLSchema.INTEGER.equals(aDT)) {
					return aLiteral;
				}
				else if (XMLSchema.BOOLEAN.equals(aDT)) {
					aInteger = aLiteral.booleanValue() ? BigInteger.ONE : BigInteger.ZERO;
				}
				else if (EvalUtil.isIntegerDatatype(aDT)) {
					aInteger = aLiteral.integerValue();
				}
				else if (EvalUtil.isDecimalDatatype(aDT)) {
					aInteger = aLiteral.decimalValue().toBigInteger();
				}
				else if (EvalUtil.isFloatingPointDatatype(aDT)) {
					final double aDouble = aLiteral.doubleValue();

					if (!Double.isNaN(aDouble) && !Double.isInfinite(aDouble)) {
						aInteger = new BigDecimal(aDouble).toBigInteger();
					}
				}

				if (aInteger != null) {
					return StardogValueFactory.instance().createLiteral(aInteger.toString(), XMLSchema.INTEGER);
				}
			}
			catch (IllegalArgumentException e) {
				// also covers NumberFormatException
				throw new FunctionEvaluationException("Invalid argument to xsd:integer cast function: " + aValue, e);
			}
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:integer cast function: " + aValue);
	}
}
