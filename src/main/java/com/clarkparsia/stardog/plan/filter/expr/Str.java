package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Implementation of the SPARQL STR operator: the lexical form of a literal or the string of an IRI, as a simple
 * literal.</p>
 */
public final class Str extends AbstractUnaryValueProvider {

	public Str(ValueProvider provider) {
		super(provider);
	}

	Str(Str p) {
		super(p);
	}

	@Override
	public String toString() {
		return "Str(" + getArg() + ")";
	}

	@Override
	public void accept(ValueProviderVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Value get() throws ValueProviderException {
		Value val = getArg().get();

		if (val instanceof Literal) {
			return StardogValueFactory.instance().createLiteral(((Literal) val).getLabel());
		}

		if (val instanceof URI) {
			return StardogValueFactory.instance().createLiteral(val.stringValue());
		}

		// unbound values and blank nodes have no string form
		throw new ValueProviderException("Can only get the string of literals and IRIs: " + val);
	}

	@Override
	public Str copy() {
		return new Str(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof Str;
	}
}
