/*
 * A named individual; it is never equal to a class with the same IRI.
 */
package com.clarkparsia.owl.kb.syntax.expr;

/**
 * <p>A named individual.</p>
 */
public final class IndividualExpression extends Expression {

	public IndividualExpression(final String theIri) {
		super(theIri);
	}
}
