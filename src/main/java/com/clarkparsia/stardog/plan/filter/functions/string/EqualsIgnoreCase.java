/*
 * Compares two compatible string literals by label alone, ignoring case, and returns a boolean
 * literal. Tags and datatypes matter only through the EvalUtil.isCompatible check.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class EqualsIgnoreCase
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new EqualsIgnoreCase function
	 */
	public EqualsIgnoreCase() {
		super("equalsIgnoreCase", 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aFirstString = assertStringLiteral(theArgs[0]);
		Literal aSecondString = assertStringLiteral(theArgs[1]);

		if (!EvalUtil.isCompatible(aFirstString, aSecondString)) {
			throw new FunctionEvaluationException("Arguments are not compatible strings");
		}

		// equalsIgnoreCase works char by char, so 'abc' equals 'ABC', but 'Straße' and 'STRASSE'
		// differ because their lengths differ.
		return aFirstString.getLabel().equalsIgnoreCase(aSecondString.getLabel()) ? Values.TRUE : Values.FALSE;
	}
}
