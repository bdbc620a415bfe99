package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the number of characters in the lexical form of a string literal, as an xsd:integer.</p>
 *
 */
public final class StrLen extends AbstractFunction implements StringFunction {

	public StrLen() {
		super(XPathFunctions.ontology().string_length.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "STRLEN";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final String aLabel = assertStringLiteral(theArgs[0]).getLabel();

		// characters are counted as code points, so a character outside the BMP counts once
		return StardogValueFactory.instance().createLiteral(aLabel.codePointCount(0, aLabel.length()), XMLSchema.INTEGER);
	}
}
