/*
 * Turns the second argument into an IRI, using the first as a base. An IRI is returned as is and a
 * blank node is an error. Anything else is cast to a literal and its label is parsed on its own
 * first. Only when that parse fails is the label resolved against the base.
 */
package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public final class IRIFunction extends AbstractFunction {

	/**
	 * Create a new IRIFunction 
	 */
	public IRIFunction() {
		super("IRIFunction", 2);
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Value aBaseUri = theArgs[0];
		Value aValue = theArgs[1];
		URI aURI = null;
		
		if (aValue instanceof URI) {
			aURI = (URI) aValue;
		}
		else if (aValue instanceof BNode) {
			throw new FunctionEvaluationException("Cannot convert a BNode into an IRI");
		}
		else {
			try {
				aURI = Values.uri(((Literal) aValue).getLabel());
			}
			catch (IllegalArgumentException e) {
				// With a null base a label that does not parse cannot be resolved, so the first
				// parse failure is reported as the evaluation error.
				if (aBaseUri == null) {
					throw new FunctionEvaluationException(e.getMessage());
				}
				try {
					String aBase = aBaseUri.stringValue();
					aURI = Values.uri(aBase, ((Literal) aValue).getLabel());
				}
				catch (IllegalArgumentException e2) {
					throw new FunctionEvaluationException(e2.getMessage());
				}
			}
		}

		return aURI;
	}
}
