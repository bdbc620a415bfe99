package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.util.UUID;

import org.openrdf.model.Value;

public final class STRUUID extends AbstractFunction {

	/**
	 * Create a new STRUUID function
	 */
	public STRUUID() {
		// Takes no arguments.
		super("STRUUID", 0);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// A new random UUID on every call, returned as a simple literal rather than an IRI.
		return Values.literal(UUID.randomUUID().toString());
	}
}
