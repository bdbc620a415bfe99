package com.clarkparsia.stardog.sesame.model;

/**
 * <p>
 * A literal with neither a datatype nor a language tag.
 * </p>
 *
 */
final class StardogPlainLiteral extends StardogLiteral {

	StardogPlainLiteral(String label) {
		super(label);
	}

	@Override
	public String toString() {
		// The label in double quotes.
		return "\"" + getLabel() + "\"";
	}
}
