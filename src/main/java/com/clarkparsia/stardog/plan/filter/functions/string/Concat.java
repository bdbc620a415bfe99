package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 *
 * <p> Returns a literal whose lexical form is the result of concatenation of the lexical forms in the parameter list. </p>
 *
 */
public final class Concat
		extends AbstractFunction
		implements StringFunction {
	/**
	 * An empty literal to return as a result when there are no arguments
	 *
	 */
	private static final Literal EMPTY_LITERAL = Values.literal("");

	/**
	 * Create a new Concat function.
	 */
	public Concat() {
		// Any number of arguments is accepted, including none.
		super(XPathFunctions.ontology().concat.stringValue(), Ranges.<Integer>all());
	}

	@Override
	public String toString() {
		return "CONCAT";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// No arguments gives the empty simple literal.
		if (theArgs == null || theArgs.length == 0) {
			return EMPTY_LITERAL;
		}

		Literal aFirstLiteral = assertStringLiteral(theArgs[0]);

		final String aFirstLang = aFirstLiteral.getLanguage();
		// aHasLang is only true while aFirstLang is non-null, so the equals call inside the loop
		// never runs on null.
		boolean aHasLang = aFirstLang != null;
		boolean aHasDatatype = aFirstLiteral.getDatatype() != null;

		// save in a string builder all the labels towards a final result
		final StringBuilder aBuilder = new StringBuilder(aFirstLiteral.getLabel());

		for (int aIndex = 1; aIndex < theArgs.length; aIndex++) {
			Literal aLiteral = assertStringLiteral(theArgs[aIndex]);

			// the result is xsd:string typed only if every literal is typed
			aHasDatatype = aHasDatatype && aLiteral.getDatatype() != null;
			// Stays true only if every argument has exactly the first argument's language tag.
			aHasLang = aHasLang && aFirstLang.equals(aLiteral.getLanguage());

			aBuilder.append(aLiteral.getLabel());
		}

		// The language tag wins over the datatype. "a"@en and "b"@en give "ab"@en. "a"@en and
		// "b"@fr give the plain "ab". All-typed inputs give "ab" typed xsd:string.
		if (aHasLang) {
			return StardogValueFactory.instance().createLiteral(aBuilder.toString(), aFirstLang);
		}
		else if (aHasDatatype) {
			return StardogValueFactory.instance().createLiteral(aBuilder.toString(), StardogValueFactory.XSD.STRING);
		}

		return StardogValueFactory.instance().createLiteral(aBuilder.toString());
	}
}
