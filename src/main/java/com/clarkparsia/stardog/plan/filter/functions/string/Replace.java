/*
 * Implements REPLACE: every match of a regular expression in a string literal's label is replaced.
 * The pattern, the replacement and the optional flags must be simple literals, while the input may
 * be any string literal. Flag letters become java.util.regex bits, the pattern is compiled again
 * on each call, and the result keeps the input's language tag or datatype.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Ranges;

import java.util.regex.Pattern;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Replace
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new Replace function
	 */
	public Replace() {
		super(XPathFunctions.ontology().replace.stringValue(), Ranges.closed(3, 4));
	}

	@Override
	public String toString() {
		return "REPLACE";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aInput = assertStringLiteral(theArgs[0]);

		// the pattern for matching
		final Literal aPattern = assertSimpleLiteral(theArgs[1]);

		// the replacement for the pattern
		final Literal aReplacement = assertSimpleLiteral(theArgs[2]);

		final Literal aFlags = (theArgs.length == 4 && theArgs != null) ? assertSimpleLiteral(theArgs[3]) : null;

		int aFlagInt = 0;

		// With no flags argument the loop below runs zero times and the pattern compiles with no
		// bits set.
		final String aFlagString = (aFlags != null) ? aFlags.getLabel() : "";

		// Each letter ORs in its bit, so repeats do no harm: 'ii' acts as 'i', and 'is' gives
		// CASE_INSENSITIVE with DOTALL.
		for (char aChar : aFlagString.toCharArray()){
			switch (aChar) {
				case 's' :
					aFlagInt |= Pattern.DOTALL;
					break;
				case 'm' :
					aFlagInt |= Pattern.MULTILINE;
					break;
				case 'i' :
					aFlagInt |= Pattern.CASE_INSENSITIVE;
					break;
				case 'x' :
					aFlagInt |= Pattern.COMMENTS;
					break;
				case 'd' :
					aFlagInt |= Pattern.UNIX_LINES;
					break;
				case 'u' :
					aFlagInt |= Pattern.UNICODE_CASE;
					break;
				default :
					// Any other character, a space or capital included, fails the whole call.
					throw new FunctionEvaluationException("Invalid Regex flags: " + aFlagString);
			}
		}

		// The replacement follows Matcher.replaceAll rules, so $1 inserts group one and a literal
		// $ or backslash must be escaped. A bad pattern throws PatternSyntaxException from
		// Pattern.compile.
		final String aResult = Pattern.compile(aPattern.getLabel(), aFlagInt).matcher(aInput.getLabel()).replaceAll(aReplacement.getLabel());

		if (aInput.getLanguage() != null) {
			return Values.literal(aResult, aInput.getLanguage());
		}
		else if (aInput.getDatatype() != null) {
			return Values.literal(aResult, aInput.getDatatype());
		}

		return Values.literal(aResult);
	}
}
