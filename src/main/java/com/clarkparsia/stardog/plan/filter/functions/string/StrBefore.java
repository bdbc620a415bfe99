/*
 * Implements STRBEFORE: returns the part of the first string literal's label before the first
 * occurrence of the second label. Both arguments must be compatible string literals. A miss
 * returns a shared empty simple literal, and a hit keeps the first argument's language tag or
 * datatype.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class StrBefore
		extends AbstractFunction
		implements StringFunction {

	/**
	 * An empty literal to return in the event that the input does not match
	 */
	private static final Literal EMPTY_LITERAL = Values.literal("");

	/**
	 * Create a new StrBefore function
	 */
	public StrBefore() {
		super(XPathFunctions.ontology().substring_before.stringValue(), 2);
	}

	@Override
	public String toString() {
		return "STRBEFORE";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aFirstString = assertStringLiteral(theArgs[0]);
		final Literal aSecondString = assertStringLiteral(theArgs[1]);

		if (! EvalUtil.isCompatible(aFirstString, aSecondString)) {
			throw new FunctionEvaluationException("Arguments are not compatible strings");
		}

		final int aIndex = aFirstString.getLabel().indexOf(aSecondString.getLabel());

		// A miss returns the untagged empty literal. A match at index 0 instead gives an empty
		// label that still carries the tag or datatype.
		if (aIndex == -1) {
			return EMPTY_LITERAL;
		}

		// In 'abcbc', the label 'c' is first found at index 2, so the result is 'ab'. An empty
		// second label gives index 0 and an empty result.
		final String aResult = aFirstString.getLabel().substring(0, aIndex);

		if (aFirstString.getLanguage() != null) {
			return Values.literal(aResult, aFirstString.getLanguage());
		}
		else if (aFirstString.getDatatype() != null) {
			return Values.literal(aResult, aFirstString.getDatatype());
		}

		return Values.literal(aResult);
	}
}
