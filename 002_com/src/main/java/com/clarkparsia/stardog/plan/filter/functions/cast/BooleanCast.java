package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The xsd:boolean cast. A string must be one of "true", "false", "1" or "0"; a number casts to false when it is
 * zero or NaN, and to true otherwise.</p>
 */
public final class BooleanCast extends AbstractFunction {

	public BooleanCast() {
		super(XMLSchema.BOOLEAN.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:boolean";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			final URI aDT = aLiteral.getDatatype();

			try {
				// String-like literals are judged by their label content, so this test must come before the
				// datatype branches.
				if (EvalUtil.isStringLiteral(aLiteral)) {
					if (EvalUtil.isValidBoolean(aLiteral.getLabel())) {
						return EvalUtil.toBoolean(aLiteral.getLabel()) ? Values.TRUE : Values.FALSE;
					}
				}
				else if (XMLSchema.BOOLEAN.equals(aDT)) {
					return aLiteral;
				}
				else if (EvalUtil.isFloatingPointDatatype(aDT)) {
					final double aDouble = aLiteral.doubleValue();

					return (aDouble == 0 || Double.isNaN(aDouble)) ? Values.FALSE : Values.TRUE;
				}
				else if (EvalUtil.isDecimalDatatype(aDT)) {
					// integer types are decimal types too
					return aLiteral.decimalValue().compareTo(BigDecimal.ZERO) == 0 ? Values.FALSE : Values.TRUE;
				}
			}
			catch (NumberFormatException e) {
				throw new FunctionEvaluationException("Invalid number value used in cast to xsd:boolean.", e);
			}
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:boolean cast function: " + aValue);
	}
}
