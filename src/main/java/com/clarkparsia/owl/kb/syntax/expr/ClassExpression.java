/*
 * A named class; it equals another expression only when both the kind and the IRI match.
 */
package com.clarkparsia.owl.kb.syntax.expr;

/**
 * <p>A named class.</p>
 */
public final class ClassExpression extends Expression {

	public ClassExpression(final String theIri) {
		super(theIri);
	}
}
