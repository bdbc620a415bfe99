/*
 * Represents an annotation property as a term named by an IRI; name returns the same string as
 * getName, and there are no axiom builders.
 */
package com.clarkparsia.reasoner.core.model.entities;

import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.clarkparsia.reasoner.core.model.expression.NamedEntity;

/**
 * <p>An annotation property named by an IRI.</p>
 */
public final class AnnotationProperty extends Expression implements NamedEntity {

	public AnnotationProperty(final String theIri) {
		super(theIri);
	}

	@Override
	public String name() {
		return getName();
	}
}
