package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.util.GregorianCalendar;

import org.openrdf.model.Value;

/**
 * <p>The SPARQL NOW function: the current time as an xsd:dateTime in the default timezone.</p>
 */
public final class Now extends AbstractFunction {

	public Now() {
		// Takes no arguments.
		super("NOW", 0);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		return Values.literal(new GregorianCalendar());
	}
}
