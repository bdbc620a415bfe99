package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviders;

import org.openrdf.model.Value;

/**
 * <p>Base ValueProvider implementation for a column variable binding.</p>
 */
public abstract class VarBindingProvider extends AbstractValueProvider {

	/**
	 * The variable binding
	 */
	protected final int mBindingName;

	/**
	 * <p>Create a new VarBindingProvider that will get the value associated with the specified binding name
	 * from the row when set.</p>
	 *
	 * @param theBinding the binding name to get the value of
	 */	
	public VarBindingProvider(int theBinding) {
		mBindingName = theBinding;
	}
	
	VarBindingProvider(VarBindingProvider p) {
		super(p);
		mBindingName = p.mBindingName;
	}

    public int getBindingName() {
        return mBindingName;
    }

    @Override
	public String toString() {
		return String.valueOf(mBindingName);
	}

	/** {@inheritDoc} */
	@Override
	public Value get() throws ValueProviderException {
		// With no solution set, the VALUE_NOT_BOUND marker is returned instead of null or an
		// exception.
		if (getSolution() == null) {
			return ValueProviders.VALUE_NOT_BOUND;
		}
		
        return getSolution().get(mBindingName);
	}

	@Override
	public int hashCode() {
		// The hash is the binding number alone, which is consistent with equals requiring equal
		// binding names.
		return mBindingName;
	}

	@Override
	public boolean canEquals(Object other) {
		// Both this subtype check and the base check must pass for equality.
		return other instanceof VarBindingProvider && super.canEquals(other);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		else if (o == null) {
			return false;
		}

		// canEquals guards the cast. Equality also requires the base state to match.
		if (canEquals(o)) {
			VarBindingProvider other = (VarBindingProvider) o;

			return mBindingName == other.mBindingName && super.equals(o);
		}
		else {
			return false;
		}
	}
}
