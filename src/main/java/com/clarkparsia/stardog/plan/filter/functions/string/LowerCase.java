package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>The <code>LowerCase</code> function creates a literal with a lexical form being the input literal 
 * lexical form all in lower case, keeping the input's language tag or typing it as xsd:string if the input was typed</p>
 *
 */
public final class LowerCase
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new LowerCase function
	 */
	public LowerCase() {
		super(XPathFunctions.ontology().lower_case.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "LCASE";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// Any literal passes this first check. The next one limits input to string literals and
		// names LCASE in the error.
		final Literal aLiteral = assertLiteral(theArgs[0]);

		if (! EvalUtil.isStringLiteral(aLiteral)) {
			throw new FunctionEvaluationException(this + " can only be performed on string literals");
		}

		// Lower-casing uses the default locale.
		final String aInputString = aLiteral.getLabel().toLowerCase();

		// A language tag is kept. Any datatype becomes xsd:string. A plain literal stays plain. So
		// "ABC"@en gives "abc"@en.
		if (aLiteral.getLanguage() != null) {
			return Values.literal(aInputString, aLiteral.getLanguage());
		}
		else if (aLiteral.getDatatype() != null) {
			return Values.literal(aInputString, StardogValueFactory.XSD.STRING);
		}

		return Values.literal(aInputString);
	}
}
