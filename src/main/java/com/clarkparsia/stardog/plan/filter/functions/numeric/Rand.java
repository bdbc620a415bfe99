/*
 * Returns a new pseudo-random double, at least 0 and below 1, on each evaluation, and takes no
 * arguments.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.util.Random;

import org.openrdf.model.Value;

public final class Rand extends AbstractFunction implements MathFunction {

	/**
	 * There is one generator per instance. With the Singleton binding in NumericFunctions, every
	 * evaluation in an injector draws from this shared Random.
	 */
	private final Random random = new Random();

	public Rand() {
		super("RAND",0);
	}

	@Override
	public String toString() {
		return "RAND";
	}

	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		return Values.literal(random.nextDouble());
	}

	@Override
	public String getOpString() {
		return "RAND";
	}
}
