package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A variable standing for a data value.</p>
 */
public final class LiteralVariable extends Literal implements Variable {

	public LiteralVariable(final String theName) {
		super(theName);
	}

	@Override
	public String getName() {
		return getLexicalForm();
	}

	@Override
	public String toString() {
		return "?" + getName();
	}
}
