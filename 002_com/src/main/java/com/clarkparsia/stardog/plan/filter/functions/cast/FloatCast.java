package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The xsd:float cast. A string must be a float lexical form (INF, -INF and NaN included); any number is converted to
 * the nearest float; booleans give 1.0 or 0.0.</p>
 */
public final class FloatCast extends AbstractFunction {

	public FloatCast() {
		super(XMLSchema.FLOAT.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:float";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			final URI aDT = aLiteral.getDatatype();

			try {
				if (EvalUtil.isStringLiteral(aLiteral)) {
					if (EvalUtil.isValidFloat(aLiteral.getLabel())) {
						return StardogValueFactory.instance().createLiteral(EvalUtil.toFloat(aLiteral.getLabel()));
					}
				}
				else if (XMLSchema.FLOAT.equals(aDT)) {
					return aLiteral;
				}
				else if (XMLSchema.BOOLEAN.equals(aDT)) {
					return StardogValueFactory.instance().createLiteral(aLiteral.booleanValue() ? 1.0f : 0.0f);
				}
				else if (EvalUtil.isNumericDatatype(aDT)) {
					return StardogValueFactory.instance().createLiteral(aLiteral.floatValue());
				}
			}
			catch (IllegalArgumentException e) {
				// also covers NumberFormatException
				throw new FunctionEvaluationException("Invalid argument to xsd:float cast function: " + aValue, e);
			}
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:float cast function: " + aValue);
	}
}
