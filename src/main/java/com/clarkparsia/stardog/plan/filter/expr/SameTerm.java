/*
 * Evaluates SPARQL sameTerm by comparing two argument providers for term identity and returning a
 * boolean literal; get defers to isTrue.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractBinaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * <p>Implementation of the SPARQL SameTerm operator.</p>
 */
public final class SameTerm extends AbstractBinaryValueProvider {

	public SameTerm(ValueProvider first, ValueProvider second) {
		super(first, second);
	}
	
	SameTerm(SameTerm p) {
		super(p);
	}

	@Override
	public String toString() {
		return "SameTerm(" + getFirstArg() + ", " + getSecondArg() + ")";
	}
	
	@Override
	public void accept(ValueProviderVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public Value get() throws ValueProviderException {
		return (isTrue()) ? Values.TRUE : Values.FALSE;
	}
	
	@Override
	public boolean isTrue() throws ValueProviderException {
		// When both arguments can supply a long directly, their longs are compared and no value
		// lookup happens.
		if ((getFirstArg() instanceof ProvidesLong) && (getSecondArg() instanceof ProvidesLong)) {
			return ((ProvidesLong) getFirstArg()).longValue() == ((ProvidesLong) getSecondArg()).longValue();
		}
		else {
            Value v1 = getFirstArg().get();
            Value v2 = getSecondArg().get();
			
			// Otherwise both values must be bound, and they count as the same term only when the
			// solution's dictionary maps them to the same ID; an unbound side gives false.
			return ((v1 != null) && (v2 != null)) &&
			       (getSolution().getDictionary().getID(v1) == getSolution().getDictionary().getID(v2));
		}
	}

	@Override
	public SameTerm copy() {
		return new SameTerm(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof SameTerm;
	}
}
