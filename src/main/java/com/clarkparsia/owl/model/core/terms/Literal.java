/*
 * Base of data values whose first argument is read back as the lexical form string.
 */
package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A data value.</p>
 */
public abstract class Literal extends Term {

	protected Literal(final Object... theArguments) {
		super(theArguments);
	}

	public String getLexicalForm() {
		return (String) getArgument(0);
	}
}
