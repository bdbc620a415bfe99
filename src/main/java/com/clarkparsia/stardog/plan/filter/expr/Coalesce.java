package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractNaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.List;

import org.openrdf.model.Value;

/**
 * SPARQL COALESCE over an ordered list of arguments, where the first bound one wins.
 */
public final class Coalesce extends AbstractNaryValueProvider {
	public Coalesce(final List<ValueProvider> args) {
		super(args);
	}

	protected Coalesce(final Coalesce source) {
		super(source);
	}

	@Override public void setArgs(final List<ValueProvider> args) {
		// An empty argument list could only ever throw from get, so it is rejected with
		// IllegalArgumentException.
		Preconditions.checkArgument(args.size() > 0, "Must have at least one argument to Coalesce");
		super.setArgs(args);
	}

	@Override public String toString() {
		return ("Coalesce(" + Joiner.on(", ").join(getArgs()) + ")");
	}

	@Override public void accept(final ValueProviderVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Retrieve a coalesced value. The following steps are used, in order, to determine the coalesced value:
	 * <ol>
	 * 	<li>Evaluate the arguments of the {@link Coalesce} in the order they appear. An error in a candidate binding
	 * 		does not result in an error for the {@link Coalesce}, and a failure in evaluation of any value providers
	 * 		results in that candidate being skipped.</li>
	 * 	<li>Every candidate that returns {@link ValueProviders#VALUE_NOT_BOUND} is skipped in determination of the
	 * 		coalesced value.</li>
	 * 	<li>The result of {@link Coalesce} is the first candidate that evaluates to a <em>bound</em> value,
	 * 		according to the previous steps.</li>
	 * 	<li>If no value can be found by the previous steps, a {@link ValueProviderException} is thrown.</li>
	 * </ol>
	 */
	@Override public Value get() throws ValueProviderException {
		Value uValue;

		// loop through each arg, and return the first value found.
		for (ValueProvider arg : getArgs()) {

			// suppress the errors we would normally have thrown
			try {
				uValue = arg.get();
				// Only the VALUE_NOT_BOUND instance is skipped, so a null result is returned as
				// the coalesced value.
				if (uValue != ValueProviders.VALUE_NOT_BOUND) {
					return uValue;
				}
			}
			catch (ValueProviderException errSuppressed) {
			}
		}

		// Reached when every argument either threw or was unbound. For example, (unbound, error)
		// ends here.
		throw new ValueProviderException("Coalesce failed, no arguments returned a value without an error");
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof Coalesce);
	}

	@Override public ValueProvider copy() {
		return new Coalesce(this);
	}
}
