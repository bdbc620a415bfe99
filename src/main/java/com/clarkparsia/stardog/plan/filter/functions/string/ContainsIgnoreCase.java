/*
 * A case-blind form of CONTAINS. Both arguments must be string literals that EvalUtil.isCompatible
 * accepts. Then both labels are lowered and tested with String.contains, and the result is a
 * boolean literal.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Returns true if the first argument string contains the second, ignoring the case </p>
 *
 */
public final class ContainsIgnoreCase
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new ContainsIgnoreCase function
	 */
	public ContainsIgnoreCase() {
		super("containsIgnoreCase", 2);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aFirstString = assertStringLiteral(theArgs[0]);
		Literal aSecondString = assertStringLiteral(theArgs[1]);

		if (!EvalUtil.isCompatible(aFirstString, aSecondString)) {
			throw new FunctionEvaluationException("Arguments are not compatible strings");
		}

		// Lowering both sides before the test makes 'Hello' contain 'LL'. toLowerCase with no
		// argument follows the JVM default locale.
		return aFirstString.getLabel().toLowerCase().contains(aSecondString.getLabel().toLowerCase()) ? Values.TRUE : Values.FALSE;
	}
}
