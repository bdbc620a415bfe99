/*
 * Collapses each run of whitespace in a string literal's label into one space and trims both ends.
 * The literal is then rebuilt with the input's language tag if it has one, else with its datatype,
 * else as a simple literal.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>The <code>NormalizeSpace</code> normalize string by replacing tabs, line breaks etc with single space. Preceding
 * and trailing spaces are removed.</p>
 *
 */
public final class NormalizeSpace
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new NormalizeSpace function
	 */
	public NormalizeSpace() {
		super(XPathFunctions.ontology().normalize_space.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "normalizeSpace";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLiteral = assertStringLiteral(theArgs[0]);
		// Replacement comes before trim: '  a\t\n b ' first becomes ' a b ' and then 'a b'.
		final String aInputString = aLiteral.getLabel().replaceAll("\\s+", " ").trim();

		// The language tag is checked first, and a typed input keeps its own datatype rather than
		// being changed to xsd:string.
		if (aLiteral.getLanguage() != null) {
			return Values.literal(aInputString, aLiteral.getLanguage());
		}
		else if (aLiteral.getDatatype() != null) {
			return Values.literal(aInputString, aLiteral.getDatatype());
		}

		return Values.literal(aInputString);
	}
}
