package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A literal term: a literal or a variable over literals.</p>
 */
public abstract class LiteralTerm extends NodeTerm {

	protected LiteralTerm(final String theName) {
		super(theName);
	}
}
