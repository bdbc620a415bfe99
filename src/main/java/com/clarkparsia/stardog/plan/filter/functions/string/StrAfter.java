/*
 * Implements STRAFTER: returns the part of the first string literal's label after the first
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

/**
 * <p>The <code>STRAFTER</code> function</p>
 *
 */
public final class StrAfter
		extends AbstractFunction
		implements StringFunction {

	/**
	 * An empty literal to return in the event that the input does not match
	 */
	private static final Literal EMPTY_LITERAL = Values.literal("");

	/**
	 * Create a new StrAfter function
	 */
	public StrAfter() {
		super(XPathFunctions.ontology().substring_after.stringValue(), 2);
	}

	@Override
	public String toString() {
		return "STRAFTER";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aFirstString = assertStringLiteral(theArgs[0]);
		final Literal aSecondString = assertStringLiteral(theArgs[1]);

		if (! EvalUtil.isCompatible(aFirstString, aSecondString)) {
			throw new FunctionEvaluationException("Arguments are not compatible strings");
		}

		// indexOf finds the first occurrence only, so any later ones are ignored.
		final int aIndex = aFirstString.getLabel().indexOf(aSecondString.getLabel());

		// A miss returns the empty literal with no tag or datatype. A match at the very end also
		// leaves an empty label, but that one keeps the tag.
		if (aIndex == -1) {
			return EMPTY_LITERAL;
		}

		// Skip past the match: in 'abcbc' the label 'b' is at index 1, so the result starts at 2
		// and is 'cbc'. An empty second label is found at 0 and the whole label is returned.
		final String aResult = aFirstString.getLabel().substring(aIndex + aSecondString.getLabel().length());

		if (aFirstString.getLanguage() != null) {
			return Values.literal(aResult, aFirstString.getLanguage());
		}
		else if (aFirstString.getDatatype() != null) {
			return Values.literal(aResult, aFirstString.getDatatype());
		}

		return Values.literal(aResult);
	}
}
