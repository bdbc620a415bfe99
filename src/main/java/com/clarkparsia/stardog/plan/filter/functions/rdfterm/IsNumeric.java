package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>returns true if argument is a literal, with a numeric datatype and a valid numeric label.</p>
 *
 */
public final class IsNumeric
		extends AbstractFunction {

	/**
	 * Create a new IsNumeric function
	 */
	public IsNumeric() {
		// Takes exactly one argument.
		super("IsNumeric", 1);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Value aVal = theArgs[0];

		// All four checks must pass. The null check stops plain and language-tagged literals
		// before the numeric datatype test, so they give false. A numeric type with an invalid
		// label also gives false.
		return (aVal instanceof Literal && ((Literal) aVal).getDatatype() != null && EvalUtil.isNumericDatatype(((Literal) aVal).getDatatype()) && EvalUtil.isValidNumber(((Literal) aVal).getLabel())) ? Values.TRUE : Values.FALSE;
	}
}
