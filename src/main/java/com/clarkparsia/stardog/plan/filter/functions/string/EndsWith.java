/*
 * Implements STRENDS: after checking that both arguments are string literals and compatible, tells
 * whether the first label ends with the second. The error message names the function through
 * toString.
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
 * <p>Returns true if the first argument string ends with the second argument string, otherwise returns false.</p>
 *
 */
public final class EndsWith
		extends AbstractFunction
		implements StringFunction {

	public EndsWith() {
		super(XPathFunctions.ontology().ends_with.stringValue(), 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aFirstString = assertStringLiteral(theArgs[0]);
		Literal aSecondString = assertStringLiteral(theArgs[1]);

		if (! EvalUtil.isCompatible(aFirstString, aSecondString)) {
			// String concatenation calls toString, so the message reads "Arguments to STRENDS
			// ...".
			throw new FunctionEvaluationException("Arguments to " + this + " are not compatible string literals");
		}

		// An empty second label gives true, since every label ends with the empty string. 'abc'
		// with 'xabc' gives false.
		return aFirstString.getLabel().endsWith(aSecondString.getLabel()) ? Values.TRUE : Values.FALSE;
	}

	@Override
	public String toString() {
		return "STRENDS";
	}
}
