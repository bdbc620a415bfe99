/*
 * Computes the language tag of one argument's current value as a plain literal, for use inside
 * filter expressions. get evaluates the argument again on each call, and copy goes through the
 * package-private copy constructor.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Implementation of the SPARQL Lang operator.</p>
 */
public final class Lang extends AbstractUnaryValueProvider {

	public Lang(ValueProvider provider) {
		super(provider);
	}
	
	Lang(Lang p) {
		super(p);
	}

	@Override
	public String toString() {
		return "Lang(" + getArg() + ")";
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
		
		if (val instanceof Literal) {
			Literal literal = (Literal) val;
			// A literal with no language tag, such as a typed number, yields an empty plain
			// literal rather than null.
			String lang = "";
			
			if (literal.getLanguage() != null) {
				lang = literal.getLanguage();
			}
			
			return StardogValueFactory.instance().createLiteral(lang);
		}
		
		// Unlike Label and LocalName, which return null for the wrong kind of value, a non-literal
		// here is an evaluation error.
		throw new ValueProviderException("Can only get the lang of literal values: " + val);
	}

	@Override
	public Lang copy() {
		return new Lang(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof Lang;
	}
}
