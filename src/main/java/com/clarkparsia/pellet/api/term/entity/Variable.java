package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.function.Expression;

/**
 * <p>A query variable, named without the leading '?'.</p>
 */
public final class Variable extends AbstractNamedTerm implements Expression {

	public Variable(final String theName) {
		super(theName);
	}

	@Override
	public String toString() {
		return "?" + getName();
	}
}
