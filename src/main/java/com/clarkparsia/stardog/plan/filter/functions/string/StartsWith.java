/*
 * Implements STRSTARTS: after checking that both arguments are string literals and compatible,
 * tells whether the first label starts with the second. The error message names the function
 * through toString.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Returns true if the first argument string starts with the second argument string, otherwise returns false.</p>
 *
 */
public final class StartsWith
		extends AbstractFunction
		implements StringFunction {

	public StartsWith() {
		super(XPathFunctions.ontology().starts_with.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aFirstString = assertStringLiteral(theArgs[0]);
		final Literal aSecondString = assertStringLiteral(theArgs[1]);

		if (! EvalUtil.isCompatible(aFirstString, aSecondString)) {
			throw new FunctionEvaluationException("Arguments to " + this + " are not compatible string literals");
		}

		// An empty second label gives true. 'abc' with 'abcd' gives false because the prefix is
		// longer than the label.
		return aFirstString.getLabel().startsWith(aSecondString.getLabel()) ? Values.TRUE : Values.FALSE;
	}

	@Override
	public String toString() {
		// This text is what the error message above shows for this function.
		return "STRSTARTS";
	}
}
