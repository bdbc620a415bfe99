/*
 * Applies a Function to the values of an ordered list of argument expressions. setSolution pushes
 * the current solution down to every argument. get then evaluates each argument in list order into
 * an array and hands it to the function, so setSolution must come first for the arguments to see
 * the right row. Equality and hashing combine the function with the argument list.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.common.base.Copyables;
import com.clarkparsia.stardog.plan.filter.AbstractValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Value;

public final class FunctionProvider extends AbstractValueProvider {
	private final List<ValueProvider> args;

	private final Function function;

	public FunctionProvider(final Function function, final List<ValueProvider> args) {
		this.function = function;
		// Keeps the caller's list itself, so later changes to it reach this provider; the varargs
		// form builds its own list.
		this.args = args;
	}

	public FunctionProvider(final Function function, final ValueProvider... args) {
		this.function = function;
		this.args = Lists.newArrayList(args);
	}

	FunctionProvider(final FunctionProvider source) {
		super(source);
		// Arguments go through Copyables.copy, while the Function instance is shared with the
		// source.
		args = Copyables.copy(source.getArgs());
		function = source.function;
	}

    /**
     * @param valueProviderVisitor
     */
    public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final ValueProvider arg : args) {
			if (sb.length() > 0) {
				sb.append(", ");
			}

			sb.append(arg);
		}

		return function + "(" + sb + ")";
	}

	public Function getFunction() {
		return function;
	}

	public List<ValueProvider> getArgs() {
		// Returns a fresh list each time, so callers cannot add or remove this provider's
		// arguments through it.
		return Lists.newArrayList(args);
	}

	public void setSolution(final ValueSolution solution) {
		super.setSolution(solution);

		for (final ValueProvider arg : args) {
			// Passes getSolution() rather than the parameter, so each argument receives whatever
			// the parent stored.
			arg.setSolution(getSolution());
		}
	}

	@Override public Value get() throws ValueProviderException {
		final Value[] argValues = new Value[args.size()];
		int i = 0;
		for (final ValueProvider arg : args) {
			// An exception from any argument propagates at once, which leaves later arguments
			// unevaluated and the function uncalled.
			argValues[i++] = arg.get();
		}

		try {
			return function.evaluate(argValues);
		}
		catch (final FunctionEvaluationException err) {
			// Function failures are wrapped in a ValueProviderException, so callers deal with one
			// exception type.
			throw new ValueProviderException(err);
		}
	}

	@Override public FunctionProvider copy() {
		return new FunctionProvider(this);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof FunctionProvider);
	}

	@Override public boolean equals(final Object obj) {
		boolean output;
		if (obj == this) {
			output = true;
		}
		else if (obj == null) {
			output = false;
		}
		else if (super.equals(obj)) {
			final FunctionProvider subject = (FunctionProvider)obj;

			// Argument lists compare element by element in order, so the same arguments in another
			// order are unequal.
			output = (function.equals(subject.function)
					  && args.equals(subject.args));
		}
		else {
			output = false;
		}

		return output;
	}

	@Override public int hashCode() {
		// The hash is consistent with equals: both use the function and the argument list, and not
		// the identity that super.hashCode() gives.
		return FunctionProvider.class.hashCode()
			+ ((function == null) ? 0 : function.hashCode())
			+ args.hashCode();
	}
	
	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#replaceChildNode(com.clarkparsia.stardog.plan.filter.ValueProvider, com.clarkparsia.stardog.plan.filter.ValueProvider)
	 */
	@Override
	public void replaceChildNode(ValueProvider oldNode,
			ValueProvider replacement) {
		/* do nothing */
	}

}
