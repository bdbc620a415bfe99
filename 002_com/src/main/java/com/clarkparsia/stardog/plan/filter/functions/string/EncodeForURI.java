package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.google.common.base.Charsets;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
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
			// The label is escaped as for a URI query part using UTF-8. The result is always a
			// simple literal, so any language tag or datatype on the input is dropped.
			return Values.literal(URIUtil.encodeQuery(aInput.getLabel(), Charsets.UTF_8.name()));
		}
		catch (URIException e) {
			// The checked URIException is passed on as an evaluation error.
			throw new FunctionEvaluationException(e);
		}
	}
}
