package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.function.Function;

/**
 * <p>The built-in functions of filters.</p>
 */
public final class Functions {

	private Functions() {
	}

	/**
	 * Equality of two values, the SPARQL operator '='
	 */
	public static final Function EQUAL = new Function("=");
}
