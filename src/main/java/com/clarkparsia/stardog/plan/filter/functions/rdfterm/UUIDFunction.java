/*
 * Takes no arguments and, on each call, returns a new IRI made of urn:uuid: followed by the text
 * of a UUID from UUID.randomUUID.
 */
package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.util.UUID;

import org.openrdf.model.Value;

public final class UUIDFunction extends AbstractFunction {

	/**
	 * Create a new UUID function 
	 */
	public UUIDFunction() {
		super("UUID", 0);
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// No argument is read, so theArgs plays no part in the result.
		return Values.uri("urn:uuid:" + UUID.randomUUID().toString());
	}
}
