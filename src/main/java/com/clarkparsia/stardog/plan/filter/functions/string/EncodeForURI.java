package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>The <code>EncodeForURI</code> encodes a string for use in a URI</p>
 *
 */
public final class EncodeForURI
		extends AbstractFunction
		implements StringFunction {

	/**
	 * Create a new EncodeForURI function
	 */
	public EncodeForURI() {
		// Takes exactly one argument, which must be a string literal.
		super(XPathFunctions.ontology().encode_for_uri.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "ENCODE_FOR_URI";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aInput = assertStringLiteral(theArgs[0]);

		try {
			// The label is percent-encoded in UTF-8, every character but the unreserved A-Z a-z 0-9 - _ . ~, as
			// fn:encode-for-uri says. The result is always a simple literal, so any language tag or datatype on the
			// input is dropped.
			return Values.literal(URLEncoder.encode(aInput.getLabel(), Charsets.UTF_8.name()).replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
		}
		catch (UnsupportedEncodingException e) {
			// The checked UnsupportedEncodingException is passed on as an evaluation error.
			throw new FunctionEvaluationException(e);
		}
	}
}
