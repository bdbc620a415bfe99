/*
 * Implements SPARQL CONTAINS: tells whether the label of the first string literal contains the
 * label of the second. Both arguments must pass assertStringLiteral and then EvalUtil.isCompatible
 * before the plain Java substring test runs.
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
 * <p>Returns true if the first argument string contains the second</p>
 *
 */
public final class Contains
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new Contains function
	 */
	public Contains() {
		super(XPathFunctions.ontology().contains.stringValue(), 2);
	}

	@Override
	public String toString() {
		return "CONTAINS";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aFirstString = assertStringLiteral(theArgs[0]);
		Literal aSecondString = assertStringLiteral(theArgs[1]);

		// A pair that EvalUtil.isCompatible rejects is an error rather than false.
		if (!EvalUtil.isCompatible(aFirstString, aSecondString)) {
			throw new FunctionEvaluationException("Arguments are not compatible strings");
		}

		// Only labels are compared, and an empty second label is contained in every label, so it
		// gives true.
		return aFirstString.getLabel().contains(aSecondString.getLabel()) ? Values.TRUE : Values.FALSE;
	}
}
