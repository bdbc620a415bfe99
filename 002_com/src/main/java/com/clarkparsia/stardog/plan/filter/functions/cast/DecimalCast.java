package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The xsd:decimal cast. A string must be a decimal lexical form (no exponent); NaN and the infinities cannot be
 * cast; booleans give 1.0 or 0.0.</p>
 */
public final class DecimalCast extends AbstractFunction {

	public DecimalCast() {
		super(XMLSchema.DECIMAL.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:decimal";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			final URI aDT = aLiteral.getDatatype();

			try {
				BigDecimal aDecimal = null;

				if (EvalUtil.isStringLiteral(aLiteral)) {
					if (EvalUtil.isValidDecimal(aLiteral.getLabel())) {
						aDecimal = EvalUtil.toDecimal(aLiteral.getLabel());
					}
				}
				else if (XMLSchema.DECIMAL.equals(aDT)) {
					return aLiteral;
				}
				else if (XMLSchema.BOOLEAN.equals(aDT)) {
					aDecimal = aLiteral.booleanValue() ? new BigDecimal("1.0") : new BigDecimal("0.0");
				}
				else if (EvalUtil.isIntegerDatatype(aDT)) {
					aDecimal = new BigDecimal(aLiteral.integerValue());
				}
				else if (EvalUtil.isFloatingPointDatatype(aDT)) {
					final double aDouble = aLiteral.doubleValue();

					if (!Double.isNaN(aDouble) && !Double.isInfinite(aDouble)) {
						aDecimal = BigDecimal.valueOf(aDouble);
					}
				}

				if (aDecimal != null) {
					return StardogValueFactory.instance().createLiteral(aDecimal);
				}
			}
			catch (IllegalArgumentException e) {
				// also covers NumberFormatException
				throw new FunctionEvaluationException("Invalid argument to xsd:decimal cast function: " + aValue, e);
			}
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:decimal cast function: " + aValue);
	}
}
