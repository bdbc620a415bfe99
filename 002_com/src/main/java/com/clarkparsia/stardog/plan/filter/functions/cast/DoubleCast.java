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
 * <p>The xsd:double cast. A string must be a double lexical form (INF, -INF and NaN included); any number is converted to
 * the nearest double; booleans give 1.0 or 0.0.</p>
 */
public final class DoubleCast extends AbstractFunction {

	public DoubleCast() {
		super(XMLSchema.DOUBLE.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:double";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			final URI aDT = aLiteral.getDatatype();

			try {
				if (EvalUtil.isStringLiteral(aLiteral)) {
					if (EvalUtil.isValidDouble(aLiteral.getLabel())) {
						return StardogValueFactory.instance().createLiteral(EvalUtil.toDouble(aLiteral.getLabel()));
					}
				}
				else if (XMLSchema.DOUBLE.equals(aDT)) {
					return aLiteral;
				}
				else if (XMLSchema.BOOLEAN.equals(aDT)) {
					return StardogValueFactory.instance().createLiteral(aLiteral.booleanValue() ? 1.0d : 0.0d);
				}
				else if (EvalUtil.isNumericDatatype(aDT)) {
					return StardogValueFactory.instance().createLiteral(aLiteral.doubleValue());
				}
			}
			catch (IllegalArgumentException e) {
				// also covers NumberFormatException
				throw new FunctionEvaluationException("Invalid argument to xsd:double cast function: " + aValue, e);
			}
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:double cast function: " + aValue);
	}
}
