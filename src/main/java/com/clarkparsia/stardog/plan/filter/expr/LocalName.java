/*
 * Returns the local name of one argument's current value, as reported by URI.getLocalName, wrapped
 * in a plain literal. get evaluates the argument again on each call, and canEquals restricts
 * equality to LocalName.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Implementation of the SPARQL LocalName operator.</p>
 */
public final class LocalName extends AbstractUnaryValueProvider {
	
	public LocalName(ValueProvider provider) {
		super(provider);
	}
	
	LocalName(LocalName p) {
		super(p);
	}
	
	@Override
	public String toString() {
		return "LocalName(" + getArg() + ")";
	}
	
	@Override
	public void accept(ValueProviderVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Value get() throws ValueProviderException {
		Value val = getArg().get();
		
		if (val == null) {
			return null;
		}
		
		// Only URIs have a local name; blank nodes and literals fall through to null, the same
		// result as an unbound argument, instead of raising an error.
		if (val instanceof URI) {
			URI uri = (URI) val;
			return StardogValueFactory.instance().createLiteral(uri.getLocalName());
		}
		
		// otherwise, we cannot get the localName of other types of values
		return null;
	}

	@Override
	public LocalName copy() {
		return new LocalName(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof LocalName;
	}
}
