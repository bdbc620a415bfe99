/*
 * Provides a filter function, registered under a fixed URI and accepting any number of arguments,
 * that ignores its arguments and returns a blank node labelled with a new random UUID on each
 * call. getValueProvider wraps a fresh instance and the argument providers in a FunctionProvider
 * for use in filter expressions.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import java.util.List;
import java.util.UUID;

import org.openrdf.model.Value;

public final class NewIndividualFunction extends AbstractFunction {

	public static final String NEW_INDIVIDUAL_URI = "http://www.w3.org/ns/sparql#UUID";
	
	public NewIndividualFunction() {
		// Ranges.all() puts no bound on the argument count.
		super(NEW_INDIVIDUAL_URI, Ranges.<Integer> all());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "NEWINDIVIDUAL";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// The arguments are never read; each evaluation yields a different label, so repeated
		// calls never return equal values.
		return Values.bnode(UUID.randomUUID().toString());
	}
	
	public static ValueProvider getValueProvider(final List<ValueProvider> theArgs
												) {
		return new FunctionProvider(new NewIndividualFunction(), theArgs);
	}

	
}
